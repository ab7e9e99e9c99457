/*
 * Mutable bean filled through setters and written out by toString. The cause appears as its
 * Throwable text (class name and message), and fields never set appear as 0 or null.
 */
package com.cyroza.engine.report.record;

/**
 * An exception met during an update, with its result code.
 */
public final class ErrorRecord {
    private long time;
    private Throwable cause;
    private String code;

    public void setTime(long time) {
        this.time = time;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "error time=" + time + " code=" + code + " cause=" + cause;
    }
}
