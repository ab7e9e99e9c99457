/*
 * Each lookup reloads the config file from disk through loadConfig, so there is no caching and
 * edits show up on the next call. The config is built with no app key, so any channel ending in
 * openavl gives a null URL.
 */
package com.cyroza.engine.common.file;

import android.content.Context;

import com.cyroza.engine.config.EngineConfig;

import java.io.File;

/**
 * Where the scan engine's updates come from and go to. The addresses are read from its update
 * config, avl/conf/update.conf in the app's "avl" directory, which the engine unpacks.
 */
public final class PathUtils {
    public static EngineConfig loadConfig(Context context) {
        File conf = new File(context.getDir("avl", Context.MODE_PRIVATE), "avl/conf/update.conf");
        EngineConfig config = new EngineConfig(conf.getAbsolutePath(), null);
        // If the file cannot be read, the config stays empty and every getter returns null instead
        // of throwing.
        config.load();
        return config;
    }

    /**
     * The URL holding the engine update configs for the CPU architecture, or null without one.
     */
    public static String getPackageDir(Context context, String cpuArchDir) {
        return loadConfig(context).buildUpdateUrl(cpuArchDir);
    }

    /**
     * The URL holding the signature-library update configs, or null without one.
     */
    public static String getConfigDir(Context context) {
        return loadConfig(context).getSigLibUrl();
    }

    /**
     * Downloads are kept in "sdk/update" of the "avl" directory until installed.
     */
    public static String getEngineDir(Context context) {
        File dir = new File(context.getDir("avl", Context.MODE_PRIVATE), "sdk/update");
        // The mkdirs result is ignored, and the path is returned whether or not the directory
        // could be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
