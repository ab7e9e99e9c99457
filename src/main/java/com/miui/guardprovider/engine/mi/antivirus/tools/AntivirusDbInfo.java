package com.miui.guardprovider.engine.mi.antivirus.tools;

/**
 * Snapshot of the version row. loadAntivirusDbInfo sets only version and release time, so
 * mItemCount stays 0.
 */
public class AntivirusDbInfo {
    /**
     * The version of the antivirus database
     */
    public int mVersion;
    /**
     * Database release time
     */
    public long mReleaseTime;
    /**
     * The number of records in the virus database
     */
    int mItemCount;
}
