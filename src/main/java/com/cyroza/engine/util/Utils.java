/*
 * Two string helpers for downloads: the charset from a Content-Type header, and a file name from a
 * URL.
 */
package com.cyroza.engine.util;

public final class Utils {
    /**
     * The charset named in a Content-Type value ("text/plain; charset=GBK" gives "GBK"), or UTF-8
     * when there is none.
     */
    public static String charsetName(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // Matching ignores case, but the value keeps its own: "Charset=\"utf-8\"" gives
                // utf-8 once the quotes are removed.
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    /**
     * The last path segment of a download URL, query left off, or the fallback when it has none.
     */
    public static String tempName(String url, String fallback) {
        // Cuts everything from the first ? or # to the end. E.g. "a/b.zip?x=1" gives "b.zip",
        // while "a/" or a null URL gives the fallback.
        String path = url == null ? "" : url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? fallback : name;
    }
}
