/*
 * Stores long values in the private "avl_log" preferences file. Writes use apply, so they reach
 * disk in the background after the call returns.
 */
package com.cyroza.engine.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters of the log uploads, in their own preferences file.
 */
public final class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        prefs = context.getSharedPreferences("avl_log", Context.MODE_PRIVATE);
    }

    public long getLong(String key) {
        // A missing key reads as 0.
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
