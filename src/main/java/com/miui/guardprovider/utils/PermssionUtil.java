/*
 * Walks a fixed pair of storage permissions and asks PackageManager to grant, for the current
 * user, each one the app does not hold yet.
 */
package com.miui.guardprovider.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Before a scan or an update the app, a system app, grants itself the storage permissions it reads
 * files with.
 */
public class PermssionUtil {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void grantPermission(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String permission : PERMISSIONS) {
            // Permissions already held are skipped, so repeat calls do nothing once both are
            // granted.
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                pm.grantRuntimePermission(context.getPackageName(), permission, Process.myUserHandle());
            } catch (Exception e) {
                LogUtils.log("w", "PermssionUtil", "grant " + permission + " failed: " + e);
            }
        }
    }
}
