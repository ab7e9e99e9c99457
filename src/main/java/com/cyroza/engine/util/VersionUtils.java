/*
 * One comparison helper for dotted version strings.
 */
package com.cyroza.engine.util;

public final class VersionUtils {
    /**
     * Compares dotted versions part by part, numerically where both parts are numbers and as text
     * otherwise; a missing part counts as 0, so "2.1" equals "2.1.0" and "2.10" is newer than
     * "2.9". Returns -1, 0 or 1. Surrounding white space is ignored.
     */
    public static int compare(String a, String b) {
        // Neither argument may be null. An empty part, as in "1..2", is not a number and falls
        // back to text order.
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                // Text order applies when either part is not numeric, e.g. "10" against "9b"
                // compares '1' with '9', so "10" counts as older.
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
