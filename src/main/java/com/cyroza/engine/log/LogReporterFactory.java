/*
 * Creates the log directory named in the settings, if there is one, and ignores whether mkdirs
 * worked. It then returns a reporter on those settings.
 */
package com.cyroza.engine.log;

import android.content.Context;

import java.io.File;

public final class LogReporterFactory {
    /**
     * Makes the log directory and a reporter on it.
     */
    public static LogReporter create(Context context, LogSettings settings) {
        if (settings.logDir != null) {
            new File(settings.logDir).mkdirs();
        }
        return new LogReporter(settings);
    }
}
