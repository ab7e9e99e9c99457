/*
 * Binds the security service with the antivirus and URL-scan actions and checks the AVL engine
 * without a key: a scan still finishes, its data files get unpacked, and both URL calls answer -2.
 * bind() creates the service and calls onBind directly, so Stub.asInterface hands back the
 * in-process binder with no real IPC.
 */
package com.miui.guardprovider.engine.antiy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.IURLScanServer;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.manager.SecurityService;
import com.miui.guardprovider.obsever.VirusObsever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The AVL engine in the app: no key is set, so its init stops at the key check.
 */
@RunWith(RobolectricTestRunner.class)
public class AvlEngineTest {
    private static IBinder bind(String action) {
        Intent intent = new Intent(action);
        return Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent);
    }

    @Test
    public void scanGoesOnPastAvl() throws Exception {
        IAntiVirusServer server = IAntiVirusServer.Stub.asInterface(bind("com.miui.guardprovider.action.antivirusservice"));
        server.setEngineEnable("AVL", true);
        File apk = new File("target/test-apks/clean.apk");
        VirusInfo[][] finished = new VirusInfo[1][];
        // Only the finish callback is overridden; it stores the result array the loop below waits
        // on.
        server.startScan(new String[]{apk.getAbsolutePath()}, new VirusObsever() {
            @Override
            public void onScanFinish(int taskId, VirusInfo[] infos) {
                finished[0] = infos;
            }
        }, false);
        // Up to 250 rounds of idling plus a 20 ms sleep, about five seconds, because the finish
        // callback may be posted to the main looper.
        for (int i = 0; i < 250 && finished[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(finished[0]);
        // AVL's init ran up to the key check: its data was unpacked.
        assertTrue(new File(RuntimeEnvironment.getApplication().getDir("avl", 0), "avl/conf/liscense.conf").exists());
    }

    @Test
    public void urlCallsRefusedWithoutKey() throws Exception {
        IURLScanServer server = IURLScanServer.Stub.asInterface(bind("com.miui.guardprovider.action.urlscan"));
        // Both the scan and the rule update answer -2 from an engine with no key.
        assertEquals(-2, server.scanURL("AVL", "http://phish.test/"));
        assertEquals(-2, server.updateURLRule("AVL"));
    }
}
