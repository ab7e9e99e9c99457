/*
 * Each getter reloads the update config file through PathUtils, so it reads the current file every
 * time. It returns null when the file cannot be read.
 */
package com.cyroza.engine.common.util;

import android.content.Context;

import com.cyroza.engine.common.file.PathUtils;

/**
 * Log upload settings, read from the engine's update config (keys url.log.upload and
 * channel.log.upload); null when the config has none.
 */
public final class AppConfig {
    public static String getChannel(Context context) {
        return PathUtils.loadConfig(context).getLogUploadChannel();
    }

    public static String getLogReportUrl(Context context) {
        return PathUtils.loadConfig(context).getLogUploadUrl();
    }
}
