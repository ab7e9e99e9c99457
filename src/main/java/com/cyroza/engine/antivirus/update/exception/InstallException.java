/*
 * Update failure with step code 0401 that carries the caller's message.
 */
package com.cyroza.engine.antivirus.update.exception;

public class InstallException extends UpdateException {
    public InstallException(String message) {
        super(message, "0401");
    }
}
