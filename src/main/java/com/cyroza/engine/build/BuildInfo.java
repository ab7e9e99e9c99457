/*
 * Holds the SDK version as a fixed string, read only through getSdkVersion.
 */
package com.cyroza.engine.build;

public final class BuildInfo {
    private static final String SDK_VERSION = "2.2.0";

    /**
     * Stored with the unpacked data; a newer SDK wipes and unpacks it again.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
