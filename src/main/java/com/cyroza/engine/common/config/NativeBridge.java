/*
 * Declares the native unpack entry points as an interface, so DataInstaller.install works with
 * whatever implementation it is handed.
 */
package com.cyroza.engine.common.config;

import java.util.List;

/**
 * The engine library's unpack calls, as DataInstaller reaches them.
 */
public interface NativeBridge {
    String nativeGetCpuABI();

    int nativeUnzipAvllib(String packageCodePath, String dataDir);

    /**
     * Unpacks the app package's assetsDir into targetDir, leaving out the sub-directories listed
     * in skipDirs. -1 is failure.
     */
    int nativeUnzipAssetsFile(String packageCodePath, String assetsDir, String targetDir, List skipDirs);
}
