package com.miui.guardprovider.engine.mi.antivirus.tools;

import android.content.Context;

/**
 * Implemented by AntivirusImpl. Call init first, because createScanner and the database methods
 * use the context and helper stored there.
 */
public interface Antivirus {
    /**
     * Initialize with the given context
     */
    public void init(Context context);

    /**
     * Create a scanner instance , example: {@link ScannerImpl}
     */
    public Scanner createScanner();

    /**
     * Get antivirus database information
     */
    public AntivirusDbInfo getAntivirusDbInfo();

    /**
     * Update antivirus database information
     * @param diff true : if have old virus databases, only update the added or deleted virus records;
     *             false : replace the old database regardless of whether there was an old database
     * @return true : successful, false : failed
     */
    public boolean updateAntivirusDb(boolean diff);
}
