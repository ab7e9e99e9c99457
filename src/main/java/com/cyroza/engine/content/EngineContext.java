/*
 * Lazily makes one shared ContextWrapper. It replaces that wrapper when ContextHolder's context is
 * a different object, compared by identity.
 */
package com.cyroza.engine.content;

import android.content.ContextWrapper;

/**
 * The SDK's context: a wrapper of the one in ContextHolder, made again when that one changes.
 */
public final class EngineContext extends ContextWrapper {
    private static EngineContext instance;

    private EngineContext() {
        // Captures the holder's context at construction. Later changes are noticed only by
        // getInstance.
        super(ContextHolder.getContext());
    }

    public static synchronized EngineContext getInstance() {
        if (instance == null || instance.getBaseContext() != ContextHolder.getContext()) {
            instance = new EngineContext();
        }
        return instance;
    }
}
