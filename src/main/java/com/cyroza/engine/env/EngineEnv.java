/*
 * Makes a random UUID once, when the class initializes, and returns that same string for the rest
 * of the process.
 */
package com.cyroza.engine.env;

import java.util.UUID;

public final class EngineEnv {
    private static final String SESSION = UUID.randomUUID().toString();

    /**
     * One id per process, so the update records of one run can be told apart from another's.
     */
    public static String getSession() {
        return SESSION;
    }
}
