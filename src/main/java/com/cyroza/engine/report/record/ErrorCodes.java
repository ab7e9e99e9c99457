/*
 * Joins the module code and the error code by plain concatenation, with no padding or check; a
 * null part becomes "null".
 */
package com.cyroza.engine.report.record;

public final class ErrorCodes {
    /**
     * A result code: the module ("1" engine, "2" siglib) followed by the error, e.g. "10202".
     */
    public static String build(String module, String error) {
        return module + error;
    }
}
