/*
 * Update failure with step code 0302 that carries the caller's message.
 */
package com.cyroza.engine.antivirus.update.exception;

public class ChecksumException extends UpdateException {
    public ChecksumException(String message) {
        super(message, "0302");
    }
}
