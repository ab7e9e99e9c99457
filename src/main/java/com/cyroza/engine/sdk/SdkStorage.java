/*
 * Context.getDir creates the directory when it is missing; Android names it "app_avl" in the app's
 * data folder.
 */
package com.cyroza.engine.sdk;

import android.content.Context;

public final class SdkStorage {
    /**
     * The app's private "avl" directory, where the engine keeps its data.
     */
    public static String getDataDir(Context context) {
        return context.getDir("avl", Context.MODE_PRIVATE).getAbsolutePath();
    }
}
