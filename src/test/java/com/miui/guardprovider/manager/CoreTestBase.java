/*
 * Shared Robolectric fixture for the manager tests. Before each test it waits for the start-up
 * cache build, then clears the managers' static state by reflection so every test gets fresh
 * managers. Helpers read the cache state, pump the main looper until a condition holds, bind the
 * antivirus service in-process, and write a virus row into the MI engine's database for
 * flagged.apk. Recorder collects the AIDL callbacks a scan produces, and the scan tests poll its
 * finished field through await.
 */
package com.miui.guardprovider.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.obsever.VirusObsever;
import com.miui.guardprovider.utils.SharedPreferenceUtil;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets the start-up cache build finish, then drops the process-wide singletons, which outlive the
 * Application Robolectric makes for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    /**
     * Resolved against the working directory; the scan and cache code key results by path, so the
     * same absolute strings are used everywhere.
     */
    static final String CLEAN = new File("target/test-apks/clean.apk").getAbsolutePath();
    static final String FLAGGED = new File("target/test-apks/flagged.apk").getAbsolutePath();

    Context app;

    @Before
    public void settleStartUp() throws Exception {
        app = GuardApplication.application;
        // A nonzero generation with no build running means the start-up build is done, so the
        // reset below doesn't race it.
        await(() -> localVersion() != 0 && !building());
        resetSingletons();
    }

    /**
     * Nulling the private static fields makes the next getInstance build new managers; taskList
     * and taskNum are static too and would otherwise carry tasks and the task counter into the
     * next test.
     */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(AntivirusManager.class, "antivirusManager", null);
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        AntivirusManager.taskList.clear();
        AntivirusManager.taskNum = 0;
    }

    /**
     * Reads the cache generation CacheManager stores in preferences; the tests treat 0 as never
     * built.
     */
    static int localVersion() {
        return SharedPreferenceUtil.getInstance().loadInt(CacheManager.PREF_LOCAL_VERSION);
    }

    /**
     * Returns false when no CacheManager singleton exists, so right after resetSingletons it reads
     * as not building.
     */
    static boolean building() {
        Object cache = ReflectionHelpers.getStaticField(CacheManager.class, "instance");
        return cache != null && (Boolean) ReflectionHelpers.getField(cache, "mIsBuilding");
    }

    /** Runs the main looper (and its delayed posts) until done holds or about 5 s pass. */
    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 250);
    }

    /**
     * Each round advances the main looper 6 s of virtual time, running delayed posts that fall
     * due, then sleeps 20 ms of real time for background threads; 250 rounds give about 5 s real
     * and 1500 s virtual. It returns quietly when rounds run out, so callers assert the condition
     * again afterwards.
     */
    static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Thread.sleep(20);
        }
    }

    /**
     * Each call creates a new SecurityService and binds it in the same process, so asInterface
     * hands back the local binder and calls run directly on the calling thread.
     */
    IAntiVirusServer server() {
        Intent intent = new Intent("com.miui.guardprovider.action.antivirusservice");
        return IAntiVirusServer.Stub.asInterface(
                Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent));
    }

    /** A row of the MI engine's virus database marking flagged.apk (version 3, its signer) a virus. */
    void flagInMiDb() throws Exception {
        String cert;
        // A JarFile entry only reports its signer certificates after its bytes have been read to
        // the end, hence the full read before getCertificates.
        try (JarFile jar = new JarFile(FLAGGED)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            // The signer certificate's MD5 is printed as 32 uppercase hex digits, zero-padded so a
            // leading zero byte still gives the full width.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(entry.getCertificates()[0].getEncoded());
            cert = String.format("%032X", new BigInteger(1, md5));
        }
        // The helper class isn't public, so it is loaded by name and its Context constructor made
        // accessible.
        Constructor<?> helper = Class.forName("com.miui.guardprovider.engine.mi.antivirus.tools.AntivirusDBHelper")
                .getDeclaredConstructor(Context.class);
        helper.setAccessible(true);
        SQLiteDatabase db = ((SQLiteOpenHelper) helper.newInstance(app)).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("package", "com.example.flagged");
        row.put("version", 3);
        row.put("signatures", cert);
        row.put("md5", "");
        row.put("type", 3);
        row.put("virus_name", "Test.Flagged");
        // The description is JSON keyed by locale; GuardProviderTest reads back the en_US
        // description text.
        row.put("description", "{\"en_US\":{\"description\":\"Test virus\",\"advice\":\"Remove\"}}");
        db.insert("antivirus_db", null, row);
        db.close();
    }

    /** Records the callbacks a client of the service sees. */
    static class Recorder extends VirusObsever {
        /**
         * The service's callbacks may arrive on other threads while the test thread reads these,
         * hence the synchronized lists and the volatile array.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<UpdateInfo> updates = Collections.synchronizedList(new ArrayList<>());
        volatile VirusInfo[] finished;

        @Override
        public void onScanStart(int taskId) {
            events.add("start " + taskId);
        }

        @Override
        public void onScanStartItem(int taskId, String path) {
            events.add("item " + path);
        }

        @Override
        public void onScanProgress(int index, int total, VirusInfo[] infos) {
            events.add("progress " + index + "/" + total);
        }

        @Override
        public void onScanFinish(int taskId, VirusInfo[] infos) {
            events.add("finish " + taskId);
            // Set after the event is logged, so a non-null finished tells a waiting test the scan
            // is over; an empty array means no result.
            finished = infos;
        }

        @Override
        public void onUpdateItemFinished(UpdateInfo info) {
            updates.add(info);
        }

        @Override
        public void onUpdateFinished(int taskId) {
            events.add("updated " + taskId);
        }
    }
}
