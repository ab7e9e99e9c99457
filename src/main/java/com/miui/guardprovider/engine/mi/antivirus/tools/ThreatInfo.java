/*
 * Holds one matched threat-list row: package, version code, a type from the TYPE_ constants, and
 * localized texts that default to empty strings.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

public class ThreatInfo {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NONE = 1;
    public static final int TYPE_RISK = 2;
    public static final int TYPE_VIRUS = 3;

    public String mPackageName;
    public int mVersionCode;
    public String mDescription = "";
    public String mThreatName = "";
    public String mAdvice = "";
    public int mType;
}
