/*
 * Immutable holder of one URL string, stored as given, null included.
 */
package com.cyroza.engine.net.request;

/**
 * A GET of the given URL.
 */
public class HttpRequest {
    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
