/*
 * Wraps an open HttpURLConnection together with its response stream. The header getters read the
 * connection on each call and wrap the value, null included, in an HttpHeader. close disconnects
 * the connection, so read the stream first.
 */
package com.cyroza.engine.net.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpBody {
    private final HttpURLConnection connection;
    private final InputStream stream;

    public HttpBody(HttpURLConnection connection, InputStream stream) {
        this.connection = connection;
        // A null stream becomes an empty one, so readers reach end of stream at once instead of
        // getting null.
        this.stream = stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    public InputStream getStream() {
        return stream;
    }

    public HttpHeader getEncoding() {
        return new HttpHeader(connection.getContentEncoding());
    }

    public HttpHeader getContentType() {
        return new HttpHeader(connection.getContentType());
    }

    public void close() {
        connection.disconnect();
    }
}
