/*
 * A HttpRequest that adds nothing; it only passes the URL up.
 */
package com.cyroza.engine.net.request;

public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(String url) {
        super(url);
    }
}
