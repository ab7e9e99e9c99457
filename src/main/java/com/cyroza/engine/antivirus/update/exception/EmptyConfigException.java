/*
 * Update failure with step code 0102. Unlike InvalidConfigException, it is checked.
 */
package com.cyroza.engine.antivirus.update.exception;

public class EmptyConfigException extends UpdateException {
    public EmptyConfigException(String message) {
        super(message, "0102");
    }
}
