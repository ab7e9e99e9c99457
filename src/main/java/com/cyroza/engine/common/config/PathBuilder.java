/*
 * Builds a file path one part at a time in a single StringBuilder. append returns the builder
 * itself, so calls can be chained.
 */
package com.cyroza.engine.common.config;

import java.io.File;

/**
 * Joins path parts with one separator between them, whether or not a part ends in one.
 */
public final class PathBuilder {
    private final StringBuilder path;

    public PathBuilder(String base) {
        path = new StringBuilder(base);
    }

    public PathBuilder append(String part) {
        // Example: base "a/" with part "/b" gives "a/b". An empty base takes the part without its
        // leading separator. Only one leading separator is stripped.
        boolean slash = path.length() > 0 && path.charAt(path.length() - 1) == File.separatorChar;
        if (!slash && path.length() > 0) {
            path.append(File.separatorChar);
        }
        path.append(part.startsWith(File.separator) ? part.substring(1) : part);
        return this;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
