/*
 * Process-wide singleton of scan rules: setConfigPath then load fill a set of skipped package
 * names and a size limit, and shouldScan checks a package against them. All three methods
 * synchronize on the instance, so a load never interleaves with a check.
 */
package com.cyroza.engine.pkg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Which packages the scanner looks at, from the package config (sdk/conf/pkg): a line
 * "max_size=N" leaves out files larger than N bytes, any other line names a package to leave out,
 * and lines starting with '#' are comments. Without a config every package is scanned.
 */
public final class PackageFilter {
    private static final PackageFilter INSTANCE = new PackageFilter();
    /**
     * Exact, trimmed package names; duplicate lines collapse into one entry.
     */
    private final Set<String> skipped = new HashSet<>();
    private String configPath;
    /**
     * 0 or less means no size limit.
     */
    private long maxSize;

    public static PackageFilter getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigPath(String path) {
        configPath = path;
    }

    /**
     * Reads the config again; a missing file leaves no rules.
     */
    public synchronized void load() {
        // Rules are cleared first, so a config that has gone never leaves stale rules from an
        // earlier load.
        skipped.clear();
        maxSize = 0;
        if (configPath == null || !new File(configPath).exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(configPath))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("max_size=")) {
                    // Index 9 skips "max_size=", and a later max_size line overrides an earlier
                    // one. A bad number throws and ends the read; the rules from the lines before
                    // it are kept.
                    maxSize = Long.parseLong(line.substring(9).trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    skipped.add(line);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * False for a listed package or a file over the size limit; a null name is never listed.
     */
    public synchronized boolean shouldScan(String packageName, long size) {
        // Size is checked first. E.g. with max_size=1000, a 1001-byte file is skipped whatever its
        // package.
        if (maxSize > 0 && size > maxSize) {
            return false;
        }
        return packageName == null || !skipped.contains(packageName);
    }
}
