/*
 * Update failure with step code 0101 that carries the caller's message.
 */
package com.cyroza.engine.antivirus.update.exception;

public class FetchException extends UpdateException {
    public FetchException(String message) {
        super(message, "0101");
    }
}
