/*
 * Checked base for update step failures. Each subclass fixes its step code. Whoever catches one
 * can mark which module failed before reading getCode. The module stays "0" until marked, and a
 * later mark replaces an earlier one.
 */
package com.cyroza.engine.antivirus.update.exception;

import com.cyroza.engine.report.record.ErrorCodes;

/**
 * A failed update step. The code joins the module that failed ("1" engine, "2" siglib, "0" before
 * either is marked) with the step's own four digits, e.g. "10302" for a bad engine checksum.
 */
public class UpdateException extends Exception {
    private final String step;
    private String module = "0";

    protected UpdateException(String message, String step) {
        super(message);
        this.step = step;
    }

    public final void markEngineFailed() {
        module = "1";
    }

    public final void markSiglibFailed() {
        module = "2";
    }

    public final String getCode() {
        return ErrorCodes.build(module, step);
    }
}
