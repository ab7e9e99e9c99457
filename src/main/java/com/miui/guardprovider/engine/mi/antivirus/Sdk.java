/*
 * Holds the version number that MiEngine reports as its engine version.
 */
package com.miui.guardprovider.engine.mi.antivirus;

public class Sdk {
    public static final int sVersion = 1;
}
