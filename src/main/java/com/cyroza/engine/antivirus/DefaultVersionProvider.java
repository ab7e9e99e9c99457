/*
 * Builds a version string by running the inherited append steps in a fixed order, with device info
 * from the context and from the system. It returns what build() produces.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;

import com.cyroza.engine.common.device.DeviceInfo;
import com.cyroza.engine.report.provider.VersionProvider;

public class  DefaultVersionProvider extends VersionProvider {
    @Override
    public final String getVersionString(Context context) {
        appendHeader();
        appendPlatform();
        appendVersion();
        appendContextInfo(DeviceInfo.fromContext(context));
        appendSystemInfo(DeviceInfo.fromSystem());
        return build();
    }
}
