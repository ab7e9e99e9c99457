/*
 * Stand-in for the MiStat analytics SDK (an analytics service, not rebuilt): it keeps and logs what
 * it is given and sends nothing.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class MiStatInterface {
    private static final String TAG = "MiStatInterface";
    public static String appId;
    public static String channel;
    public static boolean exceptionCatcher;
    public static int uploadPolicy = -1;
    public static boolean logEnabled;

    public static void initialize(Context context, String appId, String appKey, String channel) {
        MiStatInterface.appId = appId;
        MiStatInterface.channel = channel;
        Log.i(TAG, "initialize " + appId + " channel " + channel);
    }

    public static void enableExceptionCatcher(boolean enable) {
        exceptionCatcher = enable;
    }

    public static void setUploadPolicy(int policy, long interval) {
        uploadPolicy = policy;
    }

    public static void enableLog() {
        logEnabled = true;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
