/*
 * Stand-in for the MIUI common library's IOUtils (outside code that cannot be had).
 */
package com.miui.common;

import java.io.Closeable;

public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
