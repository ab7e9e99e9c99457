/*
 * Builds an AvAppInfo for an installed package from the PackageManager's package info: system
 * flag, APK path, label, version, and install and update times. A package that cannot be found
 * yields null rather than an exception.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyroza.engine.content.AvAppInfo;

import java.io.File;

/**
 * 加载应用程序基本信息
 */
public final class AppInfoLoader {

    /**
     * Returns null when the package is not installed.
     */
    public static AvAppInfo getAppInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return null;
        }

        AvAppInfo avAppInfo = new AvAppInfo();
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // The value is nonzero exactly when the system bit is set in the application flags.
        boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        String sourcePath = applicationInfo.sourceDir;
        String pkgName = packageInfo.packageName;
        String label = applicationInfo.loadLabel(packageManager).toString();

        long installTime = 0;
        long updateTime = 0;
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;

        // Before API 9 PackageInfo has no install or update times. The APK file's modification
        // time serves as the update time, and the install time stays 0.
        if (Build.VERSION.SDK_INT < 9) {
            updateTime = (new File(sourcePath)).lastModified();
        } else {
            installTime = packageInfo.firstInstallTime;
            updateTime = packageInfo.lastUpdateTime;
        }

        avAppInfo.setSystemApp(isSystem);
        avAppInfo.setPackageName(pkgName);
        avAppInfo.setPath(sourcePath);
        avAppInfo.setAppName(label);
        avAppInfo.setUpdateTime(updateTime);
        avAppInfo.setInstallTime(installTime);
        avAppInfo.setVersionCode(versionCode);
        avAppInfo.setVersionName(versionName);

        return avAppInfo;
    }
}
