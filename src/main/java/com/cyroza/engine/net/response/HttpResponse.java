/*
 * Immutable pair of a status code and an HttpBody; closing the body, not this object, releases the
 * connection.
 */
package com.cyroza.engine.net.response;

public final class HttpResponse {
    private final int statusCode;
    private final HttpBody body;

    public HttpResponse(int statusCode, HttpBody body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpBody getBody() {
        return body;
    }
}
