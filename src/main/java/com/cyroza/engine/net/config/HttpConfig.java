/*
 * Plain holder of connect and read timeouts and a cache flag. The fields are package-private, so
 * only HttpSettings in this package writes them; the timeouts stay 0 until it does.
 */
package com.cyroza.engine.net.config;

/**
 * Connection settings for HttpClientImpl; HttpSettings fills them.
 */
public final class HttpConfig {
    int connectTimeout;
    int readTimeout;
    boolean useCaches = true;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean getUseCaches() {
        return useCaches;
    }
}
