/*
 * Supplies the skip list that DataInstaller.install passes to the native unpack call.
 */
package com.cyroza.engine.common.config;

import java.util.List;

public interface UnzipDirProvider {
    /**
     * Sub-directories of the target ("url/") whose unpacked copy is kept as it is.
     */
    List getUnzipDirs();
}
