/*
 * Keeps a reporter's settings, a stop flag and an optional listener. The flag and listener are
 * volatile, so writes from other threads are seen.
 */
package com.cyroza.engine.log;

import com.cyroza.engine.log.callback.LogListener;

/**
 * The reporter of the logs in its settings' log directory, with the listener told of its work.
 */
public final class LogReporter {
    private final LogSettings settings;
    private volatile boolean stopped;
    private volatile LogListener listener;

    LogReporter(LogSettings settings) {
        this.settings = settings;
    }

    public void stop() {
        stopped = true;
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }
}
