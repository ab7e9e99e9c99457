/*
 * Holds the key/value settings of one config file and builds the update and log-upload URLs from
 * them. load fills the map from the file and can be called again to refresh it. Until then every
 * lookup is null, and both URL builders return null. The optional app key is fixed at construction
 * and matters only for channels ending in openavl.
 */
package com.cyroza.engine.config;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 引擎更新与日志上传地址配置
 */
public final class EngineConfig {
    /**
     * Holds the keys and values that load() reads from the config file. It is empty until then,
     * and isLoaded() reports exactly that.
     */
    private final Map configMap;
    private final String configPath;
    /**
     * May be null or empty. In that case openavl channels give no URL.
     */
    private final String appKey;

    public EngineConfig(String configPath, String appKey) {
        this.configPath = configPath;
        this.appKey = appKey;
        this.configMap = new HashMap();
    }

    /**
     * Every key read goes through here under the instance lock, so it never sees the map
     * half-cleared by load.
     */
    private synchronized String getConfig(String key) {
        return (String) configMap.get(key);
    }

    /**
     * Builds base/avl_antiy/channel/[appKey/]engine or engine_m/name, adding a slash after the
     * base only when it lacks one. Returns null when either setting is missing, or when the
     * channel ends in "openavl" and no app key is set. Example: base "h/", channel "c", name "n"
     * on API 23 gives "h/avl_antiy/c/engine_m/n".
     */
    public final String buildUpdateUrl(String name) {
        String baseUrl = getConfig("url.update.engine");
        String channel = getConfig("channel.update.engine");
        if (baseUrl == null || channel == null) {
            return null;
        }
        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append("avl_antiy/").append(channel).append("/");
        // Example with app key k, base "h/", channel "x_openavl" and name "n" on API 21: the
        // result is "h/avl_antiy/x_openavl/k/engine/n".
        if (channel.endsWith("openavl")) {
            String appKey = this.appKey;
            if (TextUtils.isEmpty(appKey)) {
                return null;
            }
            urlBuilder.append(appKey).append("/");
        }
        // API 23 and later get the separate engine_m path.
        if (Build.VERSION.SDK_INT >= 23) {
            urlBuilder.append("engine_m");
        } else {
            urlBuilder.append("engine");
        }
        urlBuilder.append("/").append(name);
        return urlBuilder.toString();
    }

    public final synchronized boolean isLoaded() {
        // An empty map means not loaded, so a file that reads fine but has no entries also counts
        // as not loaded.
        return !configMap.isEmpty();
    }

    /**
     * Clears first so keys dropped from the file do not survive a reload. If the reader returns
     * null, the map stays empty and isLoaded() is false.
     */
    public final synchronized void load() {
        configMap.clear();
        Map defaultConfigs = ConfigFileReader.read(configPath);
        if (defaultConfigs != null) {
            configMap.putAll(defaultConfigs);
        }
    }

    public final String getLogUploadUrl() {
        // Returned as read, without the URL layout the update getters add. It is null when the key
        // is absent.
        return getConfig("url.log.upload");
    }

    public final String getLogUploadChannel() {
        return getConfig("channel.log.upload");
    }

    /**
     * Same layout as buildUpdateUrl, ending in "siglib". An openavl channel with no app key prints
     * an error and returns null.
     */
    public final String getSigLibUrl() {
        String baseUrl = getConfig("url.update.siglib");
        String channel = getConfig("channel.update.siglib");
        String urlString;
        if (baseUrl == null || channel == null) {
            return null;
        }
        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append("avl_antiy/").append(channel).append("/");
        // With base "h" and channel "c", this gives "h/avl_antiy/c/siglib", because the slash
        // missing after the base is added.
        if (!channel.endsWith("openavl")) {
            urlString = urlBuilder.append("siglib").toString();
        } else {
            String appKey = this.appKey;
            if (TextUtils.isEmpty(appKey)) {
                // The error is only printed, not thrown, so the caller just sees null.
                new Error("getAppKey failed !").printStackTrace();
                urlString = null;
            } else {
                urlBuilder.append(appKey).append("/");
                urlString = urlBuilder.append("siglib").toString();
            }
        }
        return urlString;
    }
}
