/*
 * Immutable record of a skipped path and its package, written out as text, e.g. "skipped pkg=com.x
 * path=/a.apk".
 */
package com.cyroza.engine.pkg;

/**
 * The record of a package the filter left unscanned.
 */
public final class SkippedPackage {
    private final String path;
    private final String packageName;

    public SkippedPackage(String path, String packageName) {
        this.path = path;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "skipped pkg=" + packageName + " path=" + path;
    }
}
