/*
 * Holds a single string constant that analytics callers share as their channel name.
 */
package com.miui.guardprovider.utils;

public class AnalyticsUtil {
    /** The channel the app reports its statistics under. */
    public static final String CHANNEL = "guardprovider";
}
