/*
 * Process-wide slot for one Context. It is volatile, so a value set on one thread is seen by reads
 * on other threads, and it is null until set.
 */
package com.cyroza.engine.content;

import android.content.Context;

/**
 * The application context the SDK works in, set by AvlScanner.init.
 */
public final class ContextHolder {
    private static volatile Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
