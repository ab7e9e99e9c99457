/*
 * Update failure with step code 0301 that carries the caller's message.
 */
package com.cyroza.engine.antivirus.update.exception;

public class WriteException extends UpdateException {
    public WriteException(String message) {
        super(message, "0301");
    }
}
