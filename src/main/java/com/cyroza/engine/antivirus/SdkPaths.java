/*
 * Holds one mutable static path string, null until some code assigns it.
 */
package com.cyroza.engine.antivirus;

public final class SdkPaths {
    public static String sdkPath;
}
