/*
 * Keeps the scan-result cache rebuilt: setCacheBuildJob starts an immediate rebuild when no cache
 * version has been stored and this is not a CTS build, then registers a persisted periodic job
 * that calls CacheManager.reBuildCache again while the device is idle.
 */
package com.miui.guardprovider.manager;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.utils.SharedPreferenceUtil;

import miui.os.Build;

public class CacheBuildJobService extends JobService{
    private static final String TAG = CacheBuildJobService.class.getSimpleName();
    private static final int JOB_ID_CACHE_BUILD = 99;
    /**
     * 24 * 60 * 60 * 1000 * 5 = 432,000,000 ms, which still fits in an int before it is widened to
     * long.
     */
    private static final long SCHEDULER_PERIOD_FIVE_DAYS = 24 * 60 * 60 * 1000 * 5;//5天一次

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "onStartJob:" + jobParameters.getJobId());
        CacheManager.getInstance(GuardApplication.application).reBuildCache();
        // reBuildCache does its work on its own thread, so false tells the scheduler this run
        // needs no more time.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob:" + jobParameters.getJobId());
        return false;
    }

    public static void setCacheBuildJob(Context context) {
        if(!isCacheBuild() && !Build.IS_CTS_BUILD){//cts模式不 build
            CacheManager.getInstance(GuardApplication.application).reBuildCache();
        }
        JobScheduler jobScheduler = ((JobScheduler)context.getSystemService("jobscheduler"));
        if(jobScheduler != null) {
            JobInfo jobInfo = new JobInfo.Builder(JOB_ID_CACHE_BUILD, new ComponentName(context,
                    CacheBuildJobService.class))
                    .setPeriodic(SCHEDULER_PERIOD_FIVE_DAYS)
                    .setRequiresDeviceIdle(true)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }

    private static boolean isCacheBuild(){
        SharedPreferenceUtil prefUtil = SharedPreferenceUtil.getInstance();
        // CacheManager saves an incremented value on every rebuild, so 0 means no rebuild has been
        // saved yet.
        int localVersion = prefUtil.loadInt(CacheManager.PREF_LOCAL_VERSION);
        return localVersion != 0;
    }
}
