/*
 * Holds the debug switch, off here, read by AntivirusImpl.
 */
package com.miui.guardprovider.engine.mi.antivirus;

public final class Config {
    public static final boolean DEBUG = false;
}
