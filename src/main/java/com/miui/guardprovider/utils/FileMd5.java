/*
 * Streams a file through MD5 in 8 KB chunks, so large files are hashed without being loaded whole,
 * and renders the 16-byte digest as 32 lower-case hex characters.
 */
package com.miui.guardprovider.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileMd5 {
    /**
     * The lower-case hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String getMd5Digest(String path) {
        // A null path returns null at once instead of going through the catch.
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
