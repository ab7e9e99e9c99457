/*
 * Tests the TENCENT engine through the bound antivirus service and through TencentEngine directly:
 * scans, updates with and without the connection property, cancel and release timing, Wi-Fi
 * checks, and the mapping from scan codes to virus levels. setUp clears the static init flag,
 * binds a new service, and leaves TENCENT as the only enabled engine among the three optional
 * ones. Results arrive on callbacks, so tests store them in arrays, lists or a queue and poll
 * through await, which idles the main looper. holdPool keeps the task manager's threads busy so
 * that background work waits behind a test's next step.
 */
package com.miui.guardprovider.engine.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.IWifiDetectObserver;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.manager.AntiVirusTaskManager;
import com.miui.guardprovider.manager.SecurityService;
import com.miui.guardprovider.obsever.VirusObsever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pelmelix.common.module.qscanner.QScanResultEntity;
import pelmelix.fg.creator.ManagerCreatorF;

@RunWith(RobolectricTestRunner.class)
public class TencentEngineTest {
    /**
     * The file written from this string must come back from the engine as a virus.
     */
    private static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private IAntiVirusServer server;

    @Before
    public void setUp() throws Exception {
        // The SDK is set up once per process; each test has a new application to hand it.
        ReflectionHelpers.setStaticField(TencentEngine.class, "sGlobalInited", false);
        // The service gets a new bind for each test, so engine settings from one test do not carry
        // over into the next.
        Intent intent = new Intent("com.miui.guardprovider.action.antivirusservice");
        server = IAntiVirusServer.Stub.asInterface(
                Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent));
        server.setEngineEnable("TENCENT", true);
        server.setEngineEnable("AVL", false);
        server.setEngineEnable("Avast", false);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 3000 times with a 5 ms sleep, idling the main looper on each round. It
        // fails only at the end, if the condition still does not hold.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scanFindsTestStringFileAndPassesCleanApk() throws Exception {
        File eicar = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eicar.com");
        // Written as US-ASCII bytes so the file holds exactly the characters of the string.
        Files.write(eicar.toPath(), EICAR.getBytes("US-ASCII"));
        String apk = new File("target/test-apks/clean.apk").getAbsolutePath();
        // Holds the array passed to onScanFinish and stays null until the scan ends.
        final VirusInfo[][] found = new VirusInfo[1][];
        server.startScan(new String[] {eicar.getPath(), apk}, new VirusObsever() {
            @Override
            public void onScanFinish(int taskId, VirusInfo[] infos) {
                found[0] = infos;
            }
        }, false);
        await(() -> found[0] != null);

        // Keyed by path because the test does not rely on the order of the reported results.
        Map<String, VirusInfo> byPath = new HashMap<>();
        for (VirusInfo info : found[0]) {
            byPath.put(info.path, info);
        }
        VirusInfo virus = byPath.get(eicar.getPath());
        assertEquals("TENCENT", virus.engineName);
        assertEquals(AbsEngine.RET_IS_VIRUS, virus.virusLevel);
        VirusInfo safe = byPath.get(apk);
        assertEquals("TENCENT", safe.engineName);
        assertEquals(AbsEngine.RET_NOT_VIRUS, safe.virusLevel);
        // The package name and version code come from the clean APK's manifest, so the engine
        // reads the APK's metadata as well as its verdict.
        assertEquals("com.example.clean", safe.packageName);
        assertEquals(1, safe.versionCode);
    }

    private int update() throws Exception {
        // The sentinel is Integer.MIN_VALUE because any other int could be a real update result.
        final int[] result = {Integer.MIN_VALUE};
        server.update(new VirusObsever() {
            @Override
            public void onUpdateItemFinished(UpdateInfo info) {
                result[0] = info.updateResult;
            }
        }, new String[] {"TENCENT"});
        await(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    @Test
    public void updateNeedsTheNetworkSwitchAndFindsNothingNewTheSecondTime() throws Exception {
        // The connection property is not set in this test, so the first update fails. Once it is
        // "true", the update succeeds, and a second one finds nothing newer.
        assertEquals(AbsEngine.UPDATE_TYPE_UPDATE_FAILED, update());
        ShadowSystemProperties.override("persist.sys.sc_allow_conn", "true");
        assertEquals(AbsEngine.UPDATE_TYPE_SUCCESS, update());
        assertEquals(AbsEngine.UPDATE_TYPE_NO_UPDATE, update());
    }

    /** Holds the pool's four threads until the returned latch counts down, so background work waits. */
    private static CountDownLatch holdPool() throws InterruptedException {
        // held counts down once for each blocker that has started. release is handed to the
        // caller, which opens it to free the threads.
        CountDownLatch held = new CountDownLatch(4);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            // All four tasks go through the same shared manager the engines use, so any work
            // submitted after them queues until release opens.
            AntiVirusTaskManager.getInstance().execute(() -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Fails if the four blockers have not all started within 10 seconds, since only then are
        // the threads known to be busy.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        return release;
    }

    private static AbsEngine.OnVirusEngineScanListener recorder(List<String> events) {
        return new AbsEngine.OnVirusEngineScanListener() {
            public void onScanStarted() {}
            public void onScanProgress(int scanned, int total, int count, VirusInfo[] infos) {
                // Records the level of the first info in each progress call, so the list shows one
                // entry per file, followed by "finished" or "canceled".
                events.add("level " + infos[0].virusLevel);
            }
            public void onScanFinished(boolean isAuthoritative) { events.add("finished"); }
            public void onScanCanceled() { events.add("canceled"); }
            public void onCloudScanError(int errorCode, int errorType) {}
        };
    }

    /**
     * Makes getManager return null for every class, so the engine gets no scanner manager.
     */
    @Implements(ManagerCreatorF.class)
    public static class NoManagers {
        @Implementation
        protected static <T> T getManager(Class<T> managerClass) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoManagers.class)
    public void scanWithoutAScannerManagerFinishesAtOnce() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // This engine is not initialized. A scan with no manager reports "finished" and no
        // progress.
        new TencentEngine(EngineDesc.TENCENT).scan(Collections.singletonList("/no/file"), recorder(events));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("finished"), events);
    }

    @Test
    public void releaseBeforeTheScanRunsStillScansWithItsManager() throws Exception {
        File eicar = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eicar.com");
        Files.write(eicar.toPath(), EICAR.getBytes("US-ASCII"));
        TencentEngine engine = new TencentEngine(EngineDesc.TENCENT);
        engine.init(null);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch release = holdPool();
        // The scan is queued behind the held pool, so release() runs before the scan does. The
        // result still reports the virus and then "finished".
        engine.scan(Collections.singletonList(eicar.getPath()), recorder(events));
        engine.release();
        release.countDown();
        await(() -> events.contains("finished"));
        assertEquals(Arrays.asList("level " + AbsEngine.RET_IS_VIRUS, "finished"), events);
    }

    @Test
    public void cancelBeforeTheCheckStartsEndsWithOneCanceledCallback() throws Exception {
        // Holds the pool, so the cancel comes before the update's background check.
        CountDownLatch release = holdPool();
        final List<String> ends = Collections.synchronizedList(new ArrayList<>());
        // The update's id is needed to cancel it. The cancel goes in while the pool is still held,
        // before the background check can start.
        int taskId = server.update(new VirusObsever() {
            @Override
            public void onUpdateFinished(int taskId) {
                ends.add("finished");
            }

            @Override
            public void onUpdateCanceled(int taskId) {
                ends.add("canceled");
            }
        }, new String[] {"TENCENT"});
        server.cancelUpdate(taskId);
        release.countDown();
        await(() -> !ends.isEmpty());
        // Waits again and idles the looper once more, so that a late "finished" after "canceled"
        // would be caught by the assertion.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("canceled"), ends);
    }

    private static class Results extends IWifiDetectObserver.Stub {
        /**
         * Results go into a queue, so calls made one after another on the same observer are read
         * back in order.
         */
        final LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

        @Override
        public void onResult(int result) {
            queue.add(result);
        }

        int next() throws InterruptedException {
            // Waits up to 10 seconds. A timeout returns Integer.MIN_VALUE, so the assertion fails
            // with a mismatch instead of null.
            Integer result = queue.poll(10, TimeUnit.SECONDS);
            return result == null ? Integer.MIN_VALUE : result;
        }
    }

    @Test
    public void wifiChecksReadTheDeviceState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Makes Wi-Fi the active, connected network. The captive-portal capability on it is what
        // makes the network-state check answer NETWORK_NEED_SIGN_IN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // With these two DNS servers on the link, the DNS and phishing check reports RISKY.
        link.addDnsServer(InetAddress.getByName("192.168.1.1"));
        link.addDnsServer(InetAddress.getByName("203.0.113.7"));
        // A default route through the gateway on wlan0. An ARP check for the gateway's address
        // reports SAFE, and a null address is refused as an invalid parameter.
        link.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddress.getByName("192.168.1.1"), "wlan0"));
        shadowOf(cm).setLinkProperties(network, link);

        WifiManager wm = context.getSystemService(WifiManager.class);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The connected BSSID matches the scan result `open`, whose capabilities list only [ESS],
        // and the security check then reports RISKY.
        shadowOf(connection).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(connection);
        ScanResult open = new ScanResult();
        open.BSSID = "02:00:00:00:00:01";
        open.capabilities = "[ESS]";
        ScanResult other = new ScanResult();
        other.BSSID = "02:00:00:00:00:02";
        other.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wm).setScanResults(Arrays.asList(other, open));

        Results results = new Results();
        server.wifiDetectNetworkState("TENCENT", results);
        assertEquals(pelmelix.bg.module.wifidetect.WifiDetectManager.NETWORK_NEED_SIGN_IN, results.next());
        server.wifiDetectDnsAndPhishing("TENCENT", results);
        assertEquals(pelmelix.bg.module.wifidetect.WifiDetectManager.RISKY, results.next());
        server.wifiDetectArp("TENCENT", results, "192.168.1.1");
        assertEquals(pelmelix.bg.module.wifidetect.WifiDetectManager.SAFE, results.next());
        server.wifiDetectArp("TENCENT", results, null);
        assertEquals(AbsEngine.WIFI_DETECT_INVALID_PARAM, results.next());
        server.wifiDetectSecurity("TENCENT", results);
        assertEquals(pelmelix.bg.module.wifidetect.WifiDetectManager.RISKY, results.next());

        // No access point in the scan list matches the connected one.
        shadowOf(wm).setScanResults(Collections.singletonList(other));
        // With no scan result matching the connected BSSID, the security check answers
        // WIFI_DETECT_INVALID_PARAM instead of a rating.
        server.wifiDetectSecurity("TENCENT", results);
        assertEquals(AbsEngine.WIFI_DETECT_INVALID_PARAM, results.next());
    }

    @Test
    public void mapsScanResultCodesToVirusLevels() {
        final List<Integer> levels = new ArrayList<>();
        TencentEngine engine = new TencentEngine(EngineDesc.TENCENT);
        // QScanListenerUI is an inner class, so it must be created through an engine instance.
        TencentEngine.QScanListenerUI listener = engine.new QScanListenerUI(new AbsEngine.OnVirusEngineScanListener() {
            public void onScanStarted() {}
            public void onScanProgress(int scanned, int total, int count, VirusInfo[] infos) {
                levels.add(infos[0].virusLevel);
            }
            public void onScanFinished(boolean isAuthoritative) {}
            public void onScanCanceled() {}
            public void onCloudScanError(int errorCode, int errorType) {}
        });
        // Sends codes 257 to 262 in order. Each code maps to the level at the same position in the
        // expected list, so 257 gives 1 and 258 gives 5.
        for (int code = 257; code <= 262; code++) {
            QScanResultEntity entity = new QScanResultEntity();
            entity.scanResult = code;
            listener.onScanProgress(2, 1, 1, entity);
        }
        // The levels are only in the list after the main looper runs, so the listener delivers
        // them through the looper rather than at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 5, 3, 2, 3, 3), levels);
    }
}
