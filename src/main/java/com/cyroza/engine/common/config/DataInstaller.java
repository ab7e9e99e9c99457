/*
 * Unpacks bundled engine data from the app package into a directory through a NativeBridge, and
 * can wipe such a directory. install takes an UnpackTask that says what to unpack and what to
 * skip. The task also names the files whose presence proves success.
 */
package com.cyroza.engine.common.config;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DataInstaller {
    /**
     * Deletes everything under dir; dir itself stays.
     */
    public static void clear(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Recurses first, because File.delete fails on a directory that still has
                    // entries.
                    clear(f.getPath());
                }
                // Delete results are ignored, so a file that cannot be removed stays in place and
                // no error is raised.
                f.delete();
            }
        }
    }

    /**
     * Unpacks the task through the engine library, keeping the directories its provider names.
     * True when the unpack did not fail and every check file exists in the target.
     */
    public static boolean install(Context context, NativeBridge bridge, UnpackTask task) {
        new File(task.targetDir).mkdirs();
        // With no provider nothing is skipped, and an empty list is passed instead of null.
        List keep = task.dirProvider == null ? new ArrayList() : task.dirProvider.getUnzipDirs();
        if (bridge.nativeUnzipAssetsFile(context.getPackageCodePath(), task.assetsDir, task.targetDir, keep) == -1) {
            return false;
        }
        for (Object name : task.checkFiles) {
            if (!new File(task.targetDir, (String) name).exists()) {
                return false;
            }
        }
        return true;
    }
}
