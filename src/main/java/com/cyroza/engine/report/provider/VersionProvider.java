/*
 * Appends parts, in call order, to one StringBuilder held by the instance and returns the whole
 * text. The base getVersionString gives "AVL sdk=<version>"; appendPlatform and the two device
 * appenders are left for subclasses to call.
 */
package com.cyroza.engine.report.provider;

import android.content.Context;

import com.cyroza.engine.build.BuildInfo;
import com.cyroza.engine.common.device.DeviceInfo;
import com.cyroza.engine.security.AVLA;

/**
 * Builds the version line that heads a module's log; subclasses choose the parts.
 */
public class VersionProvider {
    private final StringBuilder text = new StringBuilder();

    public String getVersionString(Context context) {
        appendHeader();
        appendVersion();
        return build();
    }

    protected final void appendHeader() {
        text.append("AVL");
    }

    protected final void appendPlatform() {
        text.append(" abi=").append(AVLA.getInstance().getCpuPlatform());
    }

    protected final void appendVersion() {
        text.append(" sdk=").append(BuildInfo.getSdkVersion());
    }

    /**
     * Both device appenders add a space and then the DeviceInfo's text; a null info appends
     * "null".
     */
    protected final void appendContextInfo(DeviceInfo info) {
        text.append(' ').append(info);
    }

    protected final void appendSystemInfo(DeviceInfo info) {
        text.append(' ').append(info);
    }

    protected final String build() {
        return text.toString();
    }
}
