/*
 * Loads a Properties-format file and copies its entries into a plain map with whitespace-trimmed
 * values.
 */
package com.cyroza.engine.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a "key=value" config file (Properties syntax, UTF-8), values trimmed.
 */
public final class ConfigFileReader {
    /**
     * The file's entries, or null when it cannot be read.
     */
    public static Map read(String path) {
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // Properties syntax means lines starting with # or ! are comments, and a later
            // duplicate key replaces an earlier one.
            props.load(in);
        } catch (IOException e) {
            // Any read failure, including a missing file, is reported as null instead of an
            // exception.
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key).trim());
        }
        return map;
    }
}
