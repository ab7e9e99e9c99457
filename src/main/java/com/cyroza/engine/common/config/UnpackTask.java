/*
 * Plain holder filled through setters and read directly by DataInstaller in the same package.
 * targetDir has no default and must be set before install, because install builds a File from it
 * first.
 */
package com.cyroza.engine.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * What DataInstaller.install unpacks: an assets directory of the app package into a target
 * directory, and the files that must exist there afterwards.
 */
public final class UnpackTask {
    String assetsDir;
    String targetDir;
    /**
     * Defaults to an empty list, so install then succeeds on the unpack result alone.
     */
    List checkFiles = new ArrayList();
    UnzipDirProvider dirProvider;

    public void setAssetsDir(String assetsDir) {
        this.assetsDir = assetsDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public void setCheckFiles(List checkFiles) {
        this.checkFiles = checkFiles;
    }

    public void setDirProvider(UnzipDirProvider dirProvider) {
        this.dirProvider = dirProvider;
    }
}
