/*
 * Collects labelled facts in insertion order and prints them separated by spaces. fromContext
 * records the package name and its version name. fromSystem records the device model and API
 * level.
 */
package com.cyroza.engine.common.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Facts about the app or the device, written out as "key=value" pairs for the log headers.
 */
public final class DeviceInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static DeviceInfo fromContext(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.values.put("pkg", context.getPackageName());
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.values.put("app", pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found still gets an "app" entry, which prints as app=null.
            info.values.put("app", null);
        }
        return info;
    }

    public static DeviceInfo fromSystem() {
        DeviceInfo info = new DeviceInfo();
        info.values.put("model", Build.MODEL);
        info.values.put("sdk", Build.VERSION.SDK_INT);
        return info;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // A space is added only once the builder is non-empty, so the output reads like "pkg=x
            // app=1.0" with no leading space.
            sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
