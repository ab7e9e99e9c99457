/*
 * Small PackageManager and File helpers: installed APK paths, a file's size and an APK file's
 * package info.
 */
package com.miui.guardprovider.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.List;

public class SysUtils {
    /**
     * The APK paths of the installed apps.
     */
    public static String[] getApkList(Context context) {
        // Each app's sourceDir is its base APK path, so split APKs are not in the list.
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        String[] paths = new String[apps.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = apps.get(i).sourceDir;
        }
        return paths;
    }

    /**
     * The file's length in bytes, 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        // A null path gives 0, and File.length also gives 0 for a missing file.
        return path == null ? 0 : new File(path).length();
    }

    /**
     * The package described by an APK file, or null when it is not one.
     */
    public static PackageInfo getPackageInfo(Context context, String apkPath) {
        // Parses the file without installing it; flags 0 fill only the basic PackageInfo fields.
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }
}
