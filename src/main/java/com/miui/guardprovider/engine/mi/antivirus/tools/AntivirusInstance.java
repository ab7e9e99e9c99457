/*
 * Gives callers the shared AntivirusImpl instance, typed as the Antivirus interface.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

public class AntivirusInstance {
    /**
     * Get the antivirus instance
     */
    public static Antivirus getInstance() {
        return AntivirusImpl.getInstance();
    }
}
