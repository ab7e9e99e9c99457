/*
 * Static slot for the current UpdateListener. setListener replaces any earlier one and release
 * clears it, both under the class lock.
 */
package com.cyroza.engine.notify;

import com.cyroza.engine.notify.listener.UpdateListener;

/**
 * Holds the scan engine's update listener until the update ends.
 */
public final class UpdateNotifier {
    private static UpdateListener listener;

    public static synchronized void setListener(UpdateListener updateListener) {
        listener = updateListener;
    }

    public static synchronized void release() {
        listener = null;
    }
}
