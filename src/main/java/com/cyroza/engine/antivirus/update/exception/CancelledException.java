/*
 * Update failure raised with the message "update cancelled" and step code 0001.
 */
package com.cyroza.engine.antivirus.update.exception;

public class CancelledException extends UpdateException {
    public CancelledException() {
        super("update cancelled", "0001");
    }
}
