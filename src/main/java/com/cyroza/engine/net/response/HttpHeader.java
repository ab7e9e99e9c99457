/*
 * Immutable wrapper of one header string; only code in this package, such as HttpBody, can create
 * one.
 */
package com.cyroza.engine.net.response;

/**
 * One response header; the value is null when the response has none.
 */
public final class HttpHeader {
    private final String value;

    HttpHeader(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
