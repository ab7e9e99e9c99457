/*
 * Exposes native helpers inherited from NativeUtils under NativeBridge and other native-prefixed
 * names, through one shared instance held by AliasHolder. Each method only forwards its arguments
 * and returns the native result unchanged.
 */
package com.cyroza.engine.antivirus;

import com.cyroza.engine.common.config.NativeBridge;
import com.cyroza.engine.security.NativeUtils;

import java.util.List;

public class AvlaAlias extends NativeUtils implements NativeBridge {

    /**
     * Returns the AliasHolder instance, which is created when that holder class is first
     * initialized.
     */
    public static AvlaAlias getInstance() {
        return AliasHolder.instance;
    }

    @Override
    public String nativeGetCpuABI() {
        return getCpuPlatform();
    }

    @Override
    public int nativeUnzipAssetsFile(String apkPath, String assetsDir, String destDir, List fileList) {
        return unzipAssetsFile(apkPath, assetsDir, destDir, fileList);
    }

    @Override
    public int nativeUnzipAvllib(String apkPath, String destDir) {
        return unzipAvllib(apkPath, destDir);
    }

    /**
     * The size argument is handed to the native MD5 call as given.
     */
    public String nativeGetFileMd5(String filePath, int size) {
        return getFileMD5(filePath, size);
    }

    public String nativeGetStringMd5(String s, int size) {
        return getStringMD5(s, size);
    }

    public int nativeUnzipFile(String zipFilePath, String zipAssetsDir, List fileList) {
        return unzipFile(zipFilePath, zipAssetsDir, fileList);
    }

    public String nativeGetLocalUID() {
        return getLocalUID();
    }
}
