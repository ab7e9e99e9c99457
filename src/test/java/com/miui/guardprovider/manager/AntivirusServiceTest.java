/*
 * Tests the service interface backed by AntivirusManager: scans across engines, cancelling, task
 * id allocation up to a cap, update reports and cancellation, engine settings, and which engines a
 * first run turns on. The helpers server(), app, await, Recorder, flagInMiDb and resetSingletons,
 * and the CLEAN and FLAGGED paths, come from CoreTestBase. Most tests finish by checking that
 * AntivirusManager.taskNum is back to 0. Build.IS_INTERNATIONAL_BUILD is static, so it is reset
 * after each test.
 */
package com.miui.guardprovider.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.miui.guardprovider.R;
import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.utils.SharedPreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import miui.os.Build;

public class AntivirusServiceTest extends CoreTestBase {
    /**
     * The optional engines. MiEngine is not listed because enabled() asserts that it is always on.
     */
    private static final String[] OTHERS = {"AVL", "TENCENT", "Avast"};

    @After
    public void mainlandBuild() {
        Build.IS_INTERNATIONAL_BUILD = false;
    }

    @Test
    public void scanReportsEachExistingFileWithItsWorstResult() throws Exception {
        flagInMiDb();
        Recorder r = new Recorder();
        // The missing file gets no item and no result, and the progress total counts only the two
        // files that exist.
        int id = server().startScan(new String[]{CLEAN, FLAGGED, "/no/such.apk"}, r, false);
        await(() -> r.finished != null);

        assertEquals(List.of("start " + id, "item " + CLEAN, "progress 0/2", "item " + FLAGGED,
                "progress 1/2", "finish " + id), r.events);
        Map<String, VirusInfo> byPath = new HashMap<>();
        for (VirusInfo info : r.finished) {
            byPath.put(info.path, info);
        }
        assertEquals(Set.of(CLEAN, FLAGGED), byPath.keySet());
        VirusInfo flagged = byPath.get(FLAGGED);
        assertEquals(AbsEngine.RET_IS_VIRUS, flagged.virusLevel);
        assertEquals("Test.Flagged", flagged.virusName);
        assertEquals("Test virus", flagged.virusDescription);
        assertTrue(flagged.isAuthoritative);
        assertNotEquals(AbsEngine.RET_IS_VIRUS, byPath.get(CLEAN).virusLevel);
        // The task count drops back to 0 once the scan task has ended.
        assertEquals(0, AntivirusManager.taskNum);
    }

    @Test
    public void cancelScanStopsTheTask() throws Exception {
        Recorder r = new Recorder();
        IAntiVirusServer server = server();
        int id = server.startScan(new String[]{CLEAN}, r, false);
        server.cancelScan(id);
        // The condition is never true, so this only lets time pass for any late callbacks before
        // the events are compared.
        await(() -> false, 15);
        assertEquals(List.of("start " + id, "item " + CLEAN), r.events);
        assertEquals(0, AntivirusManager.taskNum);
    }

    @Test
    public void tasksGetFreeIdsUpToTheCap() throws Exception {
        IAntiVirusServer server = server();
        // pom.xml is used only because it is a file that exists, so each scan is accepted.
        String[] file = {new File("pom.xml").getAbsolutePath()};
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            // A null observer is accepted, and each task still takes an id.
            ids.add(server.startScan(file, null, false));
        }
        assertEquals(10, ids.size());
        assertFalse(ids.contains(-1));
        // While the ten earlier tasks are running, an eleventh is refused with -1.
        assertEquals(-1, server.startScan(file, null, false));
        await(() -> AntivirusManager.taskNum == 0);
        // Once every task has ended, their ids are free again.
        assertTrue(server.startScan(file, null, false) >= 0);
    }

    @Test
    public void updateReportsEachEngineThenFinishes() throws Exception {
        IAntiVirusServer server = server();
        Recorder r = new Recorder();
        int id = server.update(r, server.getEngineList());
        await(() -> r.events.contains("updated " + id));

        // Per-engine results go to r.updates. Only the end of the whole update is recorded as an
        // event.
        assertEquals(List.of("updated " + id), r.events);
        Set<String> engines = new HashSet<>();
        for (UpdateInfo info : r.updates) {
            engines.add(info.engineName);
            if ("MiEngine".equals(info.engineName)) {
                // no network allowed on this host
                assertEquals(AbsEngine.UPDATE_TYPE_UPDATE_FAILED, info.updateResult);
            }
        }
        assertEquals(Set.of("MiEngine", "AVL", "TENCENT", "Avast"), engines);
        assertEquals(4, r.updates.size());
        assertEquals(0, AntivirusManager.taskNum);

        Recorder cancelled = new Recorder();
        int pending = server.update(cancelled, new String[]{"MiEngine"});
        // The count rises as soon as the update is accepted and falls as soon as it is cancelled,
        // without waiting for the engine.
        assertEquals(1, AntivirusManager.taskNum);
        server.cancelUpdate(pending);
        assertEquals(0, AntivirusManager.taskNum);
        // The next task takes the freed id; the cancelled update's late end reaches neither its
        // caller nor that task.
        Recorder next = new Recorder();
        // The freed id is handed to the next task.
        assertEquals(pending, server.update(next, new String[]{"MiEngine"}));
        await(() -> next.events.contains("updated " + pending));
        assertEquals(List.of(), cancelled.events);
        assertEquals(0, AntivirusManager.taskNum);
        // checkUpdate always answers -1 here, and getVersion returns a fixed string.
        assertEquals(-1, server.checkUpdate(r));
        assertEquals("It's nothing", server.getVersion());
    }

    @Test
    public void engineSettings() throws Exception {
        IAntiVirusServer server = server();
        assertArrayEquals(new String[]{"MiEngine", "AVL", "TENCENT", "Avast"}, server.getEngineList());
        server.setEngineEnable("AVL", true);
        assertTrue(server.getEngineEnable("AVL"));
        server.setEngineEnable("AVL", false);
        assertFalse(server.getEngineEnable("AVL"));
        // The default passed to getBoolean is true, so reading false proves the setting was
        // written to guard_provider_prefs.
        assertFalse(app.getSharedPreferences("guard_provider_prefs", 0).getBoolean(AntivirusManager.SP_KEY_AVL_ENGINE_ENABLE, true));
        assertTrue(server.isSupportCloudScan("TENCENT"));
        assertFalse(server.isSupportCloudScan("Avast"));
        assertEquals(app.getString(R.string.Mi), server.getNameString("MiEngine"));
        assertEquals(app.getString(R.string.Tencent), server.getNameString("TENCENT"));
        assertEquals(app.getString(R.string.Avast), server.getNameString("Avast"));
    }

    @Test
    public void firstRunEnablesMiAndOneEngineAtRandom() {
        Set<String> picked = new HashSet<>();
        // Each run starts from cleared preferences. Over 20 runs, more than one engine must be
        // picked, which shows the choice is random.
        for (int run = 0; run < 20; run++) {
            List<String> on = enabledAfterFirstRun();
            assertEquals(1, on.size());
            picked.addAll(on);
        }
        assertTrue(picked.size() > 1);

        Build.IS_INTERNATIONAL_BUILD = true;
        // An international build turns on only Avast besides MiEngine.
        assertEquals(List.of("Avast"), enabledAfterFirstRun());
        // an install from before the reinit flag: mainland engines go off on an international build
        SharedPreferenceUtil.getInstance().save(AntivirusManager.SP_KEY_AVL_ENGINE_ENABLE, true);
        SharedPreferenceUtil.getInstance().save("antivirus_is_reinit", false);
        resetSingletons();
        assertEquals(List.of("Avast"), enabled());
    }

    private List<String> enabledAfterFirstRun() {
        // commit writes the cleared preferences at once, so the rebuilt AntivirusManager sees a
        // first run.
        app.getSharedPreferences("guard_provider_prefs", 0).edit().clear().commit();
        resetSingletons();
        return enabled();
    }

    private List<String> enabled() {
        AntivirusManager manager = AntivirusManager.getInstance();
        assertTrue(manager.getEngineEnable("MiEngine"));
        List<String> on = new ArrayList<>();
        for (String name : OTHERS) {
            if (manager.getEngineEnable(name)) {
                on.add(name);
            }
        }
        return on;
    }
}
