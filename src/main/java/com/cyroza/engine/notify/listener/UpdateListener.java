package com.cyroza.engine.notify.listener;

import com.cyroza.engine.log.callback.LogListener;

/**
 * Listener of an engine's update (UpdateCallback.setUpdateListener). It is also a log listener,
 * so the URL engine hands it on to its log reporter.
 */
public interface UpdateListener extends LogListener {
}
