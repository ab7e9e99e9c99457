/*
 * Holds the single AvlScanner, built once when this class initializes.
 */
package com.cyroza.engine.antivirus;

final class EngineHolder {
    static final AvlScanner instance = new AvlScanner((byte) 0);
}
