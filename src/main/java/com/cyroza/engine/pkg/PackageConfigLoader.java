/*
 * Keeps the config path and, on load, points the shared PackageFilter at it and rereads it. Each
 * load replaces the filter's rules with the file's current contents.
 */
package com.cyroza.engine.pkg;

import android.content.Context;

/**
 * Loads the package config at the path into PackageFilter.
 */
public final class PackageConfigLoader {
    private final String path;

    public PackageConfigLoader(Context context, String path) {
        this.path = path;
    }

    public void load() {
        PackageFilter filter = PackageFilter.getInstance();
        filter.setConfigPath(path);
        filter.load();
    }
}
