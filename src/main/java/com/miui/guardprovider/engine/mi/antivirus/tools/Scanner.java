package com.miui.guardprovider.engine.mi.antivirus.tools;

/**
 * MiEngine always passes flags 0, so its scans are local only.
 */
public interface Scanner {

    /**
     * Scan an apk file
     *
     * @param flags 1 : scan local and cloud server, 0 : scan local only
     */
    public ScanResult scanApk(String filePath, int flags);

}
