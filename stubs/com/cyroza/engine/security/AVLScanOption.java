// Stand-in: the scan options of the AVL native scan engine (see AVLA); the stand-in engine keeps
// them but scans the same way whatever they are.
package com.cyroza.engine.security;

public class AVLScanOption {
    private int scanMode;
    private int categoryOption;

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setScanCategoryOption(int categoryOption) {
        this.categoryOption = categoryOption;
    }
}
