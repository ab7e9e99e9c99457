/*
 * Opens an HttpURLConnection for each request and applies the configured timeouts and cache flag.
 * It then wraps the status and a body stream. No method is set, so HttpURLConnection's default GET
 * is used.
 */
package com.cyroza.engine.net.client;

import com.cyroza.engine.net.config.HttpConfig;
import com.cyroza.engine.net.request.HttpRequest;
import com.cyroza.engine.net.response.HttpBody;
import com.cyroza.engine.net.response.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs requests on HttpURLConnection. The body is the error stream for an HTTP error.
 */
public final class HttpClientImpl implements HttpClient {
    private final HttpConfig config;

    public HttpClientImpl(HttpConfig config) {
        this.config = config;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        conn.setConnectTimeout(config.getConnectTimeout());
        conn.setReadTimeout(config.getReadTimeout());
        conn.setUseCaches(config.getUseCaches());
        // getResponseCode sends the request and waits for the headers, so connect and read
        // timeouts surface here as IOException.
        int status = conn.getResponseCode();
        // Statuses of 400 and above read the error stream, because getInputStream throws for those
        // codes. The connection is passed on along with the stream.
        return new HttpResponse(status, new HttpBody(conn, status < 400 ? conn.getInputStream() : conn.getErrorStream()));
    }
}
