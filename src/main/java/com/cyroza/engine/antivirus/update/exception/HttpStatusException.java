/*
 * Update failure with step code 0203 that carries the caller's message.
 */
package com.cyroza.engine.antivirus.update.exception;

public class HttpStatusException extends UpdateException {
    public HttpStatusException(String message) {
        super(message, "0203");
    }
}
