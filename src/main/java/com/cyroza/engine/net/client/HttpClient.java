/*
 * Single-call entry point for HTTP: one request goes in and one response comes out, with network
 * failures thrown as IOException.
 */
package com.cyroza.engine.net.client;

import com.cyroza.engine.net.request.HttpRequest;
import com.cyroza.engine.net.response.HttpResponse;

import java.io.IOException;

public interface HttpClient {
    HttpResponse execute(HttpRequest request) throws IOException;
}
