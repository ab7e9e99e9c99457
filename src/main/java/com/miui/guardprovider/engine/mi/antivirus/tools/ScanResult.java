package com.miui.guardprovider.engine.mi.antivirus.tools;

public class ScanResult {

    /**
     * The threat type of the scan result, see {@link ThreatInfo}
     */
    public int mThreatType;
    /**
     * MiEngine reads only this field. When it is null, the VirusInfo carries no threat fields.
     */
    public ThreatInfo mThreatInfo;
}
