/*
 * Static setters that write HttpConfig's package-private fields. setDefaults overwrites all three,
 * so call it before setConnectTimeout, setReadTimeout or setNoCache, or their values are lost.
 * Values pass through unchecked.
 */
package com.cyroza.engine.net.config;

public final class HttpSettings {
    /**
     * 30 s to connect and to read, caches allowed.
     */
    public static void setDefaults(HttpConfig config) {
        config.connectTimeout = 30000;
        config.readTimeout = 30000;
        config.useCaches = true;
    }

    public static void setConnectTimeout(HttpConfig config, int millis) {
        config.connectTimeout = millis;
    }

    public static void setReadTimeout(HttpConfig config, int millis) {
        config.readTimeout = millis;
    }

    public static void setNoCache(HttpConfig config) {
        config.useCaches = false;
    }
}
