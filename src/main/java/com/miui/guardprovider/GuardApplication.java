/*
 * Application subclass that publishes itself in a static field and turns on debug logging when a
 * marker file exists in the cache directory. It also initialises preferences, analytics and a
 * cache-building job. stopSelfDelayed posts MSG_KILL_SELF after WAIT_MOMENT, and the handler then
 * runs stopGuardApplication. That method kills the package's background processes only while
 * AntivirusManager.taskNum is zero; otherwise it reschedules itself.
 */
package com.miui.guardprovider;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.guardprovider.manager.AntivirusManager;
import com.miui.guardprovider.manager.CacheBuildJobService;
import com.miui.guardprovider.utils.AnalyticsUtil;
import com.miui.guardprovider.utils.LogUtils;
import com.miui.guardprovider.utils.SharedPreferenceUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;

public class GuardApplication extends Application{
	public static final String TAG = "GuardProvider";
	public static GuardApplication application;
	public static boolean DEBUG = false;
	private static final String TEST_SWITCH = "debug.log";

	public static final int MSG_KILL_SELF = 1;
	/**
	 * 3*5*1000 = 15000 ms, so the self-stop fires 15 seconds after the last request.
	 */
	public static final int WAIT_MOMENT = 3*5*1000;
	public static final int AT_ONCE = 1*1000;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the application.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_KILL_SELF:
					stopGuardApplication();
					break;
			}
		};
	};


	public void onCreate() {
		super.onCreate();
		// Must come before initAllowDebug, which reads the cache directory through this static
		// field.
		application = this;
		initAllowDebug();
		Log.i(TAG, "is allow debug : " + DEBUG);
		SharedPreferenceUtil.init(this);
		MiStatInterface.initialize(this, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", AnalyticsUtil.CHANNEL);
		MiStatInterface.enableExceptionCatcher(true);
		if ( DEBUG ) {
			MiStatInterface.setUploadPolicy(0, 0);
			MiStatInterface.enableLog();
			String deviceID = MiStatInterface.getDeviceID(getApplicationContext());
			Log.d(TAG, "deviceID : " + deviceID + " channel: " + AnalyticsUtil.CHANNEL);
		}
		CacheBuildJobService.setCacheBuildJob(this);
	}

	private static void initAllowDebug(){
		File file = new File(application.getCacheDir(), TEST_SWITCH);
		// The OR means the marker file can only turn debug on, never off.
		DEBUG = DEBUG || file.exists();
	}

	public static boolean isAllowConnectNetwork(){
		// Reads the persist.sys.sc_allow_conn system property, false when unset.
		return SystemProperties.getBoolean("persist.sys.sc_allow_conn",false);
	};

	public void stopSelfDelayed(){
		// Removing the pending message first makes repeated calls restart the 15-second countdown
		// instead of queuing several kills.
		mHandler.removeMessages(MSG_KILL_SELF);
		mHandler.sendEmptyMessageDelayed(MSG_KILL_SELF, WAIT_MOMENT);
	}
	public void stopGuardApplication(){
		LogUtils.log("d", TAG,"go to stopGuardApplication");

		// Holds the taskList monitor while reading taskNum. While tasks remain, the check repeats
		// every 15 seconds.
		synchronized ( AntivirusManager.taskList ) {
			if ( AntivirusManager.taskNum == 0 ){
				LogUtils.log("d", TAG, "kill guardapplication in backgroud");
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.killBackgroundProcesses(getPackageName());
			}
			else{
				stopSelfDelayed();
			}
		}
	};
}
