/*
 * Puts TestEngine in place of the AVL, TENCENT and Avast engine classes; its verdict per engine
 * name comes from a static map, and it records which engine scanned each path. Each test enables a
 * chosen set of engines, starts a scan through the in-process service, waits for the Recorder's
 * finish callback, then checks which engines ran and which verdict came back. The maps and the
 * EngineDesc fields are static and shared, so the before and after hooks clear and restore them.
 */
package com.miui.guardprovider.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.engine.antiy.AvlEngine;
import com.miui.guardprovider.engine.avast.AvastEngine;
import com.miui.guardprovider.engine.tencent.TencentEngine;
import com.miui.guardprovider.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules a scan task applies across engines, with test engines in place of AVL, TENCENT and Avast. */
public class EngineRulesTest extends CoreTestBase {

    /** Reports, for each path, the level set for its name (0, no verdict, by default). */
    public static class TestEngine extends AbsEngine {
        /**
         * Static because the app builds engines from the class in EngineDesc, so the tests can't
         * hand an instance its levels.
         */
        static final Map<String, Integer> levels = new HashMap<>();
        /**
         * One entry per scanned path, in call order, holding the engine's name; tests compare it
         * to check ordering and which engines were skipped.
         */
        static final List<String> scans = new ArrayList<>();

        public TestEngine(EngineDesc desc) {
            super(desc);
        }

        @Override
        public void scan(List<String> paths, OnVirusEngineScanListener listener, boolean cloud) {
            for (String path : paths) {
                scans.add(getEngineName());
                VirusInfo info = new VirusInfo();
                info.path = path;
                info.engineName = getEngineName();
                info.virusLevel = levels.getOrDefault(getEngineName(), 0);
                // Package name and version are filled only when the path parses as a package;
                // otherwise they stay unset.
                PackageInfo pkg = SysUtils.getPackageInfo(getContext(), path);
                if (pkg != null) {
                    info.packageName = pkg.packageName;
                    info.versionCode = pkg.versionCode;
                }
                // Each path is reported as its own progress step with one result, then a single
                // finish closes the whole batch.
                listener.onScanProgress(0, 1, 1, new VirusInfo[]{info});
            }
            listener.onScanFinished(false);
        }

        public void scan(List<String> paths, OnVirusEngineScanListener listener) {
            scan(paths, listener, false);
        }

        public void cancelScan() {}
        public void clean() {}
        public void release() {}
        public void init(OnInitCompleteListener listener) {}
        public boolean isNeedInit() { return false; }
        public String getEngineVersion() { return "1"; }
        public void checkUpdate(OnUpdateCheckListener listener) {}
        public void update(OnUpdateListener listener) {}
        public void stopUpdate() {}
        public boolean isSupportCloudScan() { return false; }
        public int cloudScan(List<String> paths, OnVirusEngineScanListener listener) { return 0; }
        public void setEnableConnectNetwork(boolean enable) {}
    }

    @Before
    public void testEngines() {
        EngineDesc.AVL.engineClass = TestEngine.class;
        EngineDesc.TENCENT.engineClass = TestEngine.class;
        EngineDesc.AVAST.engineClass = TestEngine.class;
        TestEngine.levels.clear();
        TestEngine.scans.clear();
    }

    @After
    public void realEngines() {
        EngineDesc.AVL.engineClass = AvlEngine.class;
        EngineDesc.TENCENT.engineClass = TencentEngine.class;
        EngineDesc.AVAST.engineClass = AvastEngine.class;
        // Puts Avast's weight back to 9 after the ordering test raised it to 50.
        EngineDesc.AVAST.weight = 9;
    }

    /**
     * Enables exactly the named engines and disables the others; names match case-sensitively, so
     * Avast must be written as "Avast". Returns null when the finish callback delivers an empty
     * array.
     */
    private VirusInfo scan(String path, String... engines) throws Exception {
        for (String name : new String[]{"AVL", "TENCENT", "Avast"}) {
            AntivirusManager.getInstance().setEngineEnable(name, List.of(engines).contains(name));
        }
        Recorder r = new Recorder();
        server().startScan(new String[]{path}, r, false);
        await(() -> r.finished != null);
        return r.finished.length == 0 ? null : r.finished[0];
    }

    @Test
    public void enginesRunByWeightAndAVerdictStopsTheRest() throws Exception {
        // With weight 50 Avast scans before AVL; both report level 0, no verdict, so both run.
        EngineDesc.AVAST.weight = 50;
        scan(CLEAN, "AVL", "Avast");
        assertEquals(List.of("Avast", "AVL"), TestEngine.scans);

        TestEngine.scans.clear();
        // Once Avast returns RET_MAYBE_VIRUS, AVL never scans: that verdict ends the task.
        TestEngine.levels.put("Avast", AbsEngine.RET_MAYBE_VIRUS);
        assertEquals(AbsEngine.RET_MAYBE_VIRUS, scan(CLEAN, "AVL", "Avast").virusLevel);
        assertEquals(List.of("Avast"), TestEngine.scans);

        // the MI engine's authoritative verdict keeps the others out
        TestEngine.scans.clear();
        // The MI engine isn't replaced here; it finds FLAGGED in its database, and none of the
        // test engines is called.
        flagInMiDb();
        assertEquals(AbsEngine.RET_IS_VIRUS, scan(FLAGGED, "AVL", "Avast").virusLevel);
        assertEquals(List.of(), TestEngine.scans);
    }

    @Test
    public void theWorstResultWins() throws Exception {
        // RET_NOT_OFFICAL doesn't end the task the way RET_MAYBE_VIRUS does, so TENCENT still
        // scans; the worse of the two levels is kept together with the engine that reported it.
        TestEngine.levels.put("AVL", AbsEngine.RET_NOT_OFFICAL);
        TestEngine.levels.put("TENCENT", AbsEngine.RET_NOT_VIRUS);
        VirusInfo info = scan(CLEAN, "AVL", "TENCENT");
        assertEquals(List.of("AVL", "TENCENT"), TestEngine.scans);
        assertEquals(AbsEngine.RET_NOT_OFFICAL, info.virusLevel);
        assertEquals("AVL", info.engineName);
    }

    @Test
    public void aCleanResultIsCachedPerEngineUntilTheFileChanges() throws Exception {
        // A copy in the cache dir lets the test append to the file later without touching the
        // shared clean.apk.
        File copy = new File(app.getCacheDir(), "copy.apk");
        Files.copy(new File(CLEAN).toPath(), copy.toPath());
        String path = copy.getAbsolutePath();
        TestEngine.levels.put("AVL", AbsEngine.RET_NOT_VIRUS);
        // The first scan runs AVL and isn't served from cache; its clean result is written to the
        // cache asynchronously, keyed by path and engine.
        assertFalse(scan(path, "AVL").isInCache);
        CacheManager cache = CacheManager.getInstance(app);
        await(() -> cache.getInfoInCache(path, "AVL") != null);
        assertNotNull(cache.getInfoInCache(path, "AVL"));
        assertNull(cache.getInfoInCache(path, "Avast"));

        // The second scan is answered from the cache, so AVL's scan count stays at one.
        assertTrue(scan(path, "AVL").isInCache);
        assertEquals(List.of("AVL"), TestEngine.scans);

        // Appending one byte changes the file, so the cached entry no longer applies and the third
        // scan runs AVL again.
        try (FileOutputStream out = new FileOutputStream(copy, true)) {
            out.write(0);
        }
        assertFalse(scan(path, "AVL").isInCache);
        assertEquals(List.of("AVL", "AVL"), TestEngine.scans);
    }
}
