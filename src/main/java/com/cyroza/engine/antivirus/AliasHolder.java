/*
 * Holds the single AvlaAlias instance, built on first class initialization.
 */
package com.cyroza.engine.antivirus;

final class AliasHolder {
    static final AvlaAlias instance = new AvlaAlias();
}
