package com.cyroza.engine.notify.listener;

/**
 * Listener of an engine's update (UpdateCallback.setUpdateListener). It is also a log listener,
 * so the URL engine hands it on to its log reporter.
 */
public interface UpdateListener extends com.cyroza.engine.log.callback.UpdateListener {
}
