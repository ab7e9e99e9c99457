/*
 * Checks the Avast engine through the antivirus service: a scan flags the standard EICAR test file
 * and passes a clean APK, and an update reports no update and leaves the version at
 * ScanEngine.VERSION. The static mappings are checked to turn each ScanEngine type into a virus
 * level and a description resource. The @Before step binds the service in-process and enables only
 * Avast, so every result comes from that engine. await polls an AtomicReference that an observer
 * callback fills, idling the main looper between checks.
 */
package com.miui.guardprovider.engine.avast;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miui.guardprovider.R;
import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.manager.AntivirusManager;
import com.miui.guardprovider.manager.SecurityService;
import com.miui.guardprovider.obsever.VirusObsever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import vscan.ScanEngine;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvastEngineTest {
    /**
     * The backslash is escaped so the string holds the standard test text; the file adds CRLF and
     * is written as US-ASCII so its bytes match what the scanner expects.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private final Context context = RuntimeEnvironment.getApplication();
    private IAntiVirusServer server;

    @Before
    public void bind() throws Exception {
        Intent intent = new Intent("com.miui.guardprovider.action.antivirusservice");
        server = IAntiVirusServer.Stub.asInterface(
                Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent));
        // AVL and TENCENT are switched off so each path's result comes only from Avast.
        server.setEngineEnable("AVL", false);
        server.setEngineEnable("TENCENT", false);
        server.setEngineEnable("Avast", true);
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; on timeout it returns null, so the
        // caller's use of the result is what fails.
        for (int i = 0; ref.get() == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void scanFindsTestFileAndPassesCleanApk() throws Exception {
        File eicar = new File(context.getFilesDir(), "eicar.com");
        Files.write(eicar.toPath(), (EICAR + "\r\n").getBytes(StandardCharsets.US_ASCII));
        String clean = new File("target/test-apks/clean.apk").getAbsolutePath();
        AtomicReference<VirusInfo[]> done = new AtomicReference<>();
        server.startScan(new String[]{eicar.getPath(), clean}, new VirusObsever() {
            @Override
            public void onScanFinish(int taskId, VirusInfo[] infos) {
                done.set(infos);
            }
        }, false);
        // Results are keyed by path, so the test does not depend on the order of the returned
        // array.
        Map<String, VirusInfo> byPath = new HashMap<>();
        for (VirusInfo info : await(done)) {
            byPath.put(info.path, info);
        }
        VirusInfo virus = byPath.get(eicar.getPath());
        assertEquals("Avast", virus.engineName);
        assertEquals(AbsEngine.RET_IS_VIRUS, virus.virusLevel);
        // The description must be the string behind the resource id that the static mapping picks
        // for the reported type.
        assertEquals(context.getString(AvastEngine.getAvastVirusDescription(virus.virusType)),
                virus.virusDescription);
        assertEquals(AbsEngine.RET_NOT_VIRUS, byPath.get(clean).virusLevel);
    }

    @Test
    public void updateFinishesAndVersionIsTheEngines() throws Exception {
        ShadowSystemProperties.override("persist.sys.sc_allow_conn", "true");
        AtomicReference<UpdateInfo> item = new AtomicReference<>();
        AtomicReference<Integer> done = new AtomicReference<>();
        server.update(new VirusObsever() {
            @Override
            public void onUpdateItemFinished(UpdateInfo info) {
                item.set(info);
            }

            @Override
            public void onUpdateFinished(int taskId) {
                done.set(taskId);
            }
        }, new String[]{"Avast"});
        await(done);
        assertEquals("Avast", item.get().engineName);
        assertEquals(AbsEngine.UPDATE_TYPE_NO_UPDATE, item.get().updateResult);
        // After an update that found nothing, the manager reports the engine's built-in version.
        assertEquals(ScanEngine.VERSION, AntivirusManager.getInstance().getVersion("Avast"));
    }

    @Test
    public void virusTypeMapsToDescriptionAndLevel() {
        assertEquals(AbsEngine.RET_IS_VIRUS, AvastEngine.getAvastVirusLevel(ScanEngine.TYPE_WORM));
        assertEquals(AbsEngine.RET_MAYBE_VIRUS, AvastEngine.getAvastVirusLevel(ScanEngine.TYPE_ADWARE));
        assertEquals(AbsEngine.RET_UNKNOWN_VIRUS, AvastEngine.getAvastVirusLevel(ScanEngine.TYPE_UNKNOWN));
        // The out-of-range type 99 falls back to the same unknown level as TYPE_UNKNOWN.
        assertEquals(AbsEngine.RET_UNKNOWN_VIRUS, AvastEngine.getAvastVirusLevel(99));
        assertEquals(R.string.avast_virus_type_cryportor_description,
                AvastEngine.getAvastVirusDescription(ScanEngine.TYPE_CRYPTOR));
        assertEquals(R.string.avast_virus_type_unknown_description, AvastEngine.getAvastVirusDescription(99));
        // each of the fourteen types has its own text
        Set<Integer> ids = new HashSet<>();
        // Walks TYPE_UNKNOWN to TYPE_WORM inclusive; if two types shared a resource id, the set
        // would hold fewer than fourteen entries.
        for (int type = ScanEngine.TYPE_UNKNOWN; type <= ScanEngine.TYPE_WORM; type++) {
            ids.add(AvastEngine.getAvastVirusDescription(type));
        }
        assertEquals(14, ids.size());
    }
}
