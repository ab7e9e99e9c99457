/*
 * Base of the config-reading failures such as ConfigException. It carries only a message and no
 * step code.
 */
package com.cyroza.engine.antivirus.update.exception;

/**
 * An update config that cannot be read. Unchecked, so the config getters need not declare it.
 */
public class InvalidConfigException extends RuntimeException {
    public InvalidConfigException(String message) {
        super(message);
    }
}
