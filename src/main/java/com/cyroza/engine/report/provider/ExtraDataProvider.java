/*
 * Formats the channel (empty when null) and the app's package name into the extra-data text of a
 * module's log header.
 */
package com.cyroza.engine.report.provider;

import android.content.Context;

public class ExtraDataProvider {
    /**
     * The channel and the app's package, e.g. "channel=c pkg=com.x".
     */
    public String getExtraData(Context context, String channel) {
        return "channel=" + (channel != null ? channel : "") + " pkg=" + context.getPackageName();
    }
}
