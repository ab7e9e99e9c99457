/*
 * Unchecked like its parent InvalidConfigException, so callers can throw it without declaring it.
 */
package com.cyroza.engine.antivirus.update.error;

import com.cyroza.engine.antivirus.update.exception.InvalidConfigException;

/**
 * A key that an update config must hold is missing or empty.
 */
public class ConfigException extends InvalidConfigException {
    public ConfigException(String message) {
        super(message);
    }
}
