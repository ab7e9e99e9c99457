/*
 * Removes one file by path and ignores whether the delete succeeded.
 */
package com.cyroza.engine.common.file;

import java.io.File;

public final class FileCleaner {
    /**
     * Deletes the file if there is one; a null path does nothing.
     */
    public static void delete(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
