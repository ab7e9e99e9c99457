/*
 * Wraps the private "avl_sdk" SharedPreferences file with string and boolean accessors. Every put
 * writes synchronously with commit, so the value is on disk before the call returns.
 */
package com.cyroza.engine.common.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own state (data version, last init, unpacked version) in its preferences file.
 */
public final class SdkPreferences {
    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        prefs = context.getSharedPreferences("avl_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        // A key that is absent reads as false.
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
