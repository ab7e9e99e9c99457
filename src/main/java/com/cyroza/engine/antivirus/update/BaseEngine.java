package com.cyroza.engine.antivirus.update;

import android.content.Context;

/**
 * AvlEngine基类封装
 */
public abstract  class BaseEngine implements Installer, EngineInfo, UpdateCallback {
    /**
     * Shared with subclasses; DefaultEngine.isNetworkAvailable returns false when this is null.
     */
    protected final Context context;

    public BaseEngine(Context context) {
        this.context = context;
    }
}
