/*
 * Exercises the app's start-up path and the periodic cache rebuild. Each test resets singletons
 * and preferences, then drives GuardApplication.onCreate, CacheBuildJobService.onStartJob or the
 * kill-self handler, and waits on the main looper for work to settle. The cache generation stored
 * in shared preferences and CacheManager's mIsBuilding flag are the shared state the assertions
 * read. Static switches such as Build.IS_CTS_BUILD and EngineDesc.AVL.engineClass are changed in
 * place, so restore puts them back after every test.
 */
package com.miui.guardprovider.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.engine.antiy.AvlEngine;
import com.miui.guardprovider.utils.AnalyticsUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import miui.os.Build;

public class CacheAndStartTest extends CoreTestBase {

    /**
     * Runs after each test, failing ones included, so a changed CTS flag or AVL engine class
     * doesn't carry into the next test in the same JVM.
     */
    @After
    public void restore() {
        Build.IS_CTS_BUILD = false;
        EngineDesc.AVL.engineClass = AvlEngine.class;
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    /**
     * Simulates a cold start: clearing the singletons, the stored preferences and all jobs means
     * onCreate finds generation 0 and no scheduled job, so its own scheduling and first build can
     * be observed.
     */
    private void startApp() {
        resetSingletons();
        app.getSharedPreferences("guard_provider_prefs", 0).edit().clear().commit();
        jobs().cancelAll();
        // Cleared so the check that onCreate sets the analytics channel can't pass on a value left
        // by an earlier start.
        MiStatInterface.channel = null;
        GuardApplication.application.onCreate();
    }

    @Test
    public void appStartRunsTheFirstBuildAndSchedulesTheJob() throws Exception {
        startApp();
        assertEquals(AnalyticsUtil.CHANNEL, MiStatInterface.channel);
        JobInfo job = shadowOf(jobs()).getPendingJob(99);
        // The rebuild job repeats every five days: 5 × 24 × 3600 × 1000 = 432,000,000 ms.
        assertEquals(5 * 24 * 3600 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // The first build runs asynchronously; the generation goes from the cleared 0 to 1 once it
        // completes.
        await(() -> localVersion() == 1 && !building());
        assertEquals(1, localVersion());
        assertFalse(building());

        // a CTS build schedules the job but builds nothing
        Build.IS_CTS_BUILD = true;
        startApp();
        assertNotNull(shadowOf(jobs()).getPendingJob(99));
        // Under CTS no CacheManager singleton is created and the generation stays at the cleared
        // 0.
        assertNull(ReflectionHelpers.getStaticField(CacheManager.class, "instance"));
        assertEquals(0, localVersion());
    }

    @Test
    public void theJobRebuildsTheCacheAndDropsOlderGenerations() throws Exception {
        // Seeds a result for FLAGGED under the current generation; after the rebuild bumps the
        // generation this entry is expected to be gone.
        CacheManager cache = CacheManager.getInstance(app);
        VirusInfo old = new VirusInfo();
        old.path = FLAGGED;
        old.packageName = "com.example.flagged";
        old.versionCode = 3;
        old.engineName = "AVL";
        cache.addResultInfoToCache(old);
        // Adding to the cache is asynchronous, so the looper is pumped until the entry can be read
        // back.
        await(() -> cache.getInfoInCache(FLAGGED, "AVL") != null);
        assertNotNull(cache.getInfoInCache(FLAGGED, "AVL"));

        // an installed app whose APK the rebuild scans, with an engine that finds it clean
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.clean";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = CLEAN;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The rebuild scans with AVL, so the test engine takes its place and answers every path
        // with level 1.
        EngineDesc.AVL.engineClass = EngineRulesTest.TestEngine.class;
        EngineRulesTest.TestEngine.levels.put("AVL", 1);
        AntivirusManager.getInstance().setEngineEnable("AVL", true);

        int generation = localVersion();
        // A JobParameters carrying only job id 99; false from onStartJob tells JobScheduler the
        // job needs no jobFinished call, while the rebuild it started is awaited below.
        assertFalse(Robolectric.buildService(CacheBuildJobService.class).create().get().onStartJob(
                new JobParameters(null, null, 99, null, null, null, 0, false, false, false, null, null, null)));
        // The rebuild raises the stored generation by exactly one from the value read before the
        // job ran.
        await(() -> localVersion() == generation + 1 && !building());
        assertFalse(building());
        await(() -> cache.getInfoInCache(CLEAN, "AVL") != null);
        assertNotNull(cache.getInfoInCache(CLEAN, "AVL"));
        // The entry written under the older generation no longer resolves once the rebuild
        // finishes.
        assertNull(cache.getInfoInCache(FLAGGED, "AVL"));
    }

    @Test
    public void stopSelfDelayedStopsTheProcessOnlyWhenNoTaskRuns() throws Exception {
        // A running scan keeps the process alive: the kill message stays queued, and the package
        // is set to the background only after the scan is cancelled and more than 14, at most 16,
        // seconds of looper time have passed.
        GuardApplication guard = GuardApplication.application;
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        int id = server().startScan(new String[]{CLEAN}, null, false);
        guard.stopSelfDelayed();
        guard.stopGuardApplication();
        // With the scan task still registered, neither call has put the package in the background.
        assertNull(am.getBackgroundPackage());
        assertTrue(guard.mHandler.hasMessages(GuardApplication.MSG_KILL_SELF));

        // Cancelling removes the only running task, so the pending kill can now go ahead.
        server().cancelScan(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(am.getBackgroundPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getPackageName(), am.getBackgroundPackage());
    }
}
