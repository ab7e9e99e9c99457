/*
 * Drives UpdateManager against a local update server whose URL reaches the engine through a system
 * property, with network state set through Robolectric's connectivity shadow. Most tests wrap the
 * SDK's provider in Unlocked, which passes the key check, keeps every UpdateRecord, counts
 * finished updates and can hold callers at a barrier. All tests share the AVLA singleton and
 * compare its versions before and after. setUp leaves the engine at 1.0.0 (Build 1) with 1.0.1
 * (Build 2) and signature library 20250101 published, so an update is always pending; results are
 * read from return codes and from the last record's five-digit result code.
 */
package com.cyroza.engine.antivirus.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyroza.engine.antivirus.AvlScanner;
import com.cyroza.engine.antivirus.ScanProvider;
import com.cyroza.engine.antivirus.UrlProvider;
import com.cyroza.engine.notify.listener.UpdateListener;
import com.cyroza.engine.report.record.UpdateRecord;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.urldetector.UrlDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.avl.AvlUpdateServer;

/**
 * Updates from the update server stand-in, which the engine's update configs point at through
 * "avl.update.url". The SDK's engines refuse without a key, so the updates run on a test-only
 * engine that passes the key check and hands everything else to the SDK's engine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by Unlocked.logRecord; lastCode reads its newest entry.
     */
    private final List<UpdateRecord> records = new ArrayList<>();
    private final AVLA engine = AVLA.getInstance();
    private AvlUpdateServer server;
    /** When set, holds each caller in isNetworkAvailable until two callers are there. */
    private volatile CyclicBarrier gate;
    /**
     * Counts onUpdateFinished calls; the concurrency test expects exactly one.
     */
    private final AtomicInteger finished = new AtomicInteger();

    /**
     * Forwards every engine method to the wrapped DefaultEngine except four: the key is always
     * valid, network checks may wait at the gate, finishing is counted before it is forwarded, and
     * records go to the local list instead of the SDK.
     */
    private class Unlocked extends BaseEngine {
        private final DefaultEngine sdk;

        Unlocked(DefaultEngine sdk) {
            super(sdk.context);
            this.sdk = sdk;
        }

        public int installPackage(String path, String version) { return sdk.installPackage(path, version); }
        public int installPackageWithKey(String path, String version, String type) { return sdk.installPackageWithKey(path, version, type); }
        public String getEngineVersion() { return sdk.getEngineVersion(); }
        public String getSigLibVersion() { return sdk.getSigLibVersion(); }
        public String getSigConfigPath(String version) { return sdk.getSigConfigPath(version); }
        public String getEngineConfigPath(String version) { return sdk.getEngineConfigPath(version); }
        public String getEngineDir() { return sdk.getEngineDir(); }
        public boolean isKeyValid() { return true; }
        public boolean isNetworkAvailable() {
            try {
                // A call waits here until a second caller arrives or 5 s pass; a timeout or a
                // broken barrier becomes an AssertionError, so the test fails instead of hanging.
                if (gate != null) gate.await(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return sdk.isNetworkAvailable();
        }
        public int getConnectionType() { return sdk.getConnectionType(); }
        public void setUpdateListener(UpdateListener listener) { sdk.setUpdateListener(listener); }
        public void onUpdateFinished() { finished.incrementAndGet(); sdk.onUpdateFinished(); }
        public void logRecord(UpdateRecord record) { records.add(record); }
    }

    @Before
    public void setUp() throws Exception {
        server = AvlUpdateServer.start(0);
        // These publish calls set what an update brings: a new engine line, and a signature
        // library with one rule naming Trojan/Test.Marker for the bytes avl-test-marker.
        server.publish("guard", "engine 1.0.1 (Build 2)\n");
        server.publish("guard", "siglib 20250101\nTrojan/Test.Marker=avl-test-marker\n");
        // The property is how the engine's update configs find this server; tearDown clears it.
        System.setProperty("avl.update.url", server.url());
        online(true);
        // The same -3 key-check stop as in the scanner tests; it leaves engine 1.0.0 (Build 1),
        // the version every test starts from.
        assertEquals(-3, AvlScanner.getInstance().init(context));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests from pointing at a stopped server.
        System.clearProperty("avl.update.url");
    }

    private void online(boolean on) {
        // A null active network reads as offline, and true makes the device look connected over
        // Wi-Fi.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private UpdateManager manager() {
        // A fresh manager on each call, while the engine whose versions the tests read is the
        // shared singleton.
        return new UpdateManager(new Unlocked(new ScanProvider(context)));
    }

    private String lastCode() {
        // Throws when nothing has been recorded yet, so call it only after a check or an update
        // has run.
        return records.get(records.size() - 1).getResultCode();
    }

    @Test
    public void refusedWithoutKeyOrNetwork() {
        // Without Unlocked the real key check applies, and both calls return -2.
        UpdateManager sdk = new UpdateManager(new ScanProvider(context));
        assertEquals(-2, sdk.checkUpdate());
        assertEquals(-2, sdk.startUpdate());
        // With the key passing but no network, startUpdate returns -4.
        online(false);
        assertEquals(-4, manager().startUpdate());
    }

    @Test
    public void updatesEngineAndSignatures() throws Exception {
        UpdateManager manager = manager();
        assertEquals("1.0.0 (Build 1)", engine.getEngineVersion());
        // 1 means an update is available; a successful update returns a positive value and records
        // 00000.
        assertEquals(1, manager.checkUpdate());
        assertTrue(manager.startUpdate() > 0);
        assertEquals("00000", lastCode());
        assertEquals("1.0.1 (Build 2)", engine.getEngineVersion());
        assertEquals("20250101", engine.getSigLibVersion());
        File marked = new File(context.getCacheDir(), "marked.bin");
        // The marker sits among other bytes, so a match shows the downloaded rule is in use and
        // matches inside the file's content.
        Files.write(marked.toPath(), "..avl-test-marker..".getBytes("UTF-8"));
        assertEquals("Trojan/Test.Marker", AvlScanner.getInstance().scanApkFile(marked.getPath()).getVirusName());
        // Once the engine is current, both calls return 0.
        assertEquals(0, manager.checkUpdate());
        assertEquals(0, manager.startUpdate());
    }

    @Test
    public void updatesStartedTogetherRunOnce() throws Exception {
        UpdateManager manager = manager();
        // The barrier trips only when both threads are inside isNetworkAvailable at once, so both
        // startUpdate calls are under way together; its action clears gate so the winner's later
        // network checks pass straight through.
        gate = new CyclicBarrier(2, () -> gate = null);
        int[] result = new int[2];
        Thread other = new Thread(() -> result[1] = manager.startUpdate());
        other.start();
        result[0] = manager.startUpdate();
        other.join();
        // Sorting removes the dependence on which thread won: the loser returns -1, the winner a
        // positive value, and onUpdateFinished runs once.
        Arrays.sort(result);
        assertEquals(-1, result[0]);
        assertTrue(result[1] > 0);
        assertEquals(1, finished.get());
    }

    @Test
    public void progressAndCancel() throws Exception {
        UpdateManager manager = manager();
        assertEquals(-1, manager.getProgress());
        assertEquals(-1, manager.requestCancel());
        // Slows the server's answers so the update is still running when the cancel arrives.
        server.delayMillis = 300;
        int[] result = new int[1];
        Thread update = new Thread(() -> result[0] = manager.startUpdate());
        update.start();
        // Polls every 5 ms until progress becomes non-negative, which shows the update has
        // started, or until the thread has already ended.
        while (manager.getProgress() < 0 && update.isAlive()) {
            Thread.sleep(5);
        }
        assertTrue(manager.getProgress() >= 0);
        // An accepted cancel returns 0; the update then returns -3, records 00001, resets progress
        // to -1 and leaves the engine at 1.0.0 (Build 1).
        assertEquals(0, manager.requestCancel());
        update.join();
        assertEquals(-3, result[0]);
        assertEquals("00001", lastCode());
        assertEquals(-1, manager.getProgress());
        assertEquals("1.0.0 (Build 1)", engine.getEngineVersion());
    }

    @Test
    public void failuresLeaveEngineAsItWas() {
        UpdateManager manager = manager();
        // One fault at a time, each reset before the next: a bad md5 records 10302, HTTP 500
        // records 10203, and an empty config makes even checkUpdate fail with 10102. Every case
        // returns -3 and leaves the engine at 1.0.0 (Build 1).
        server.badMd5 = true;
        assertEquals(-3, manager.startUpdate());
        assertEquals("10302", lastCode());
        server.badMd5 = false;
        server.status = 500;
        assertEquals(-3, manager.startUpdate());
        assertEquals("10203", lastCode());
        server.status = 200;
        server.emptyConfig = true;
        assertEquals(-3, manager.checkUpdate());
        assertEquals("10102", lastCode());
        assertEquals("1.0.0 (Build 1)", engine.getEngineVersion());
    }

    @Test
    public void urlRulesUpdateAndCheck() {
        // The URL engine has its own publish name; each rule line is a pattern followed by a
        // level.
        server.publish("guard_url", "engine 1.0.1 (Build 2)\n");
        server.publish("guard_url", "siglib 20250101\nphish.test 2\nads.test/banner 1\n");
        UrlDetector detector = UrlDetector.getInstance();
        // Before the update these rules are not loaded, so the phishing URL scores 0.
        assertTrue(detector.initWithUrlData(new File(context.getDir("avl_bank", 0), "url").getPath()) >= 0);
        assertEquals(0, detector.checkUrl("https://login.phish.test/a"));
        assertTrue(new UpdateManager(new Unlocked(new UrlProvider(context))).startUpdate() > 0);
        assertEquals("20250101", detector.getSigLibVersion());
        // A host rule also matches its subdomains, a host-and-path rule matches despite a query
        // string but not a longer path, a host that only ends in the rule's name does not match,
        // and an empty URL gives -1.
        assertEquals(2, detector.checkUrl("https://login.phish.test/a"));
        assertEquals(1, detector.checkUrl("http://ads.test/banner?id=1"));
        assertEquals(0, detector.checkUrl("http://ads.test/bannerx"));
        assertEquals(0, detector.checkUrl("http://notphish.test/"));
        assertEquals(-1, detector.checkUrl(""));
    }
}
