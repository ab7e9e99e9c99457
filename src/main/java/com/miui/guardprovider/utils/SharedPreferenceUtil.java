/*
 * Wraps one private preferences file behind a process-wide instance that init creates and
 * getInstance returns. getInstance gives null until init has run, and a second init replaces the
 * instance. Every save commits synchronously, so it blocks until the value is written.
 */
package com.miui.guardprovider.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (engine switches, first-run flags, cache generation) in one preferences file.
 * init runs in GuardApplication.onCreate before any getInstance.
 */
public class SharedPreferenceUtil {
    private static final String PREF_NAME = "guard_provider_prefs";
    private static SharedPreferenceUtil sInstance;
    private final SharedPreferences mPrefs;

    private SharedPreferenceUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Keeps only the application context, so the instance holds no activity.
        sInstance = new SharedPreferenceUtil(context.getApplicationContext());
    }

    public static synchronized SharedPreferenceUtil getInstance() {
        return sInstance;
    }

    public void save(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public void save(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    /**
     * Missing keys read as false and 0, so an unset flag looks the same as one saved as false.
     */
    public boolean loadBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public int loadInt(String key) {
        return mPrefs.getInt(key, 0);
    }
}
