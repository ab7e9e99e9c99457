/*
 * Maps a one-letter level to the matching android.util.Log call; any other string, upper-case
 * letters included, logs at verbose.
 */
package com.miui.guardprovider.utils;

import android.util.Log;

/**
 * Writes a message at the level its first argument names ("d", "i", "w", "e", else verbose).
 */
public class LogUtils {
    public static void log(String level, String tag, String msg) {
        // A switch on a String throws NullPointerException when level is null.
        switch (level) {
            case "d":
                Log.d(tag, msg);
                break;
            case "i":
                Log.i(tag, msg);
                break;
            case "w":
                Log.w(tag, msg);
                break;
            case "e":
                Log.e(tag, msg);
                break;
            default:
                Log.v(tag, msg);
        }
    }
}
