package com.cyroza.engine.log;

/**
 * Fills one LogSettings through chained setters. build returns that same object rather than a
 * copy, so setters called afterwards still change it.
 */
public final class LogSettingsBuilder {
    private final LogSettings settings = new LogSettings();

    public LogSettingsBuilder setProfileName(String name) {
        settings.profileName = name;
        return this;
    }

    public LogSettingsBuilder setExceptionName(String name) {
        settings.exceptionName = name;
        return this;
    }

    public LogSettingsBuilder setHandlerClass(Class handlerClass) {
        settings.handlerClass = handlerClass;
        return this;
    }

    public LogSettingsBuilder setChannel(String channel) {
        settings.channel = channel;
        return this;
    }

    public LogSettingsBuilder setLogDir(String logDir) {
        settings.logDir = logDir;
        return this;
    }

    /**
     * Keeps at most 100 log files unless a size was set.
     */
    public LogSettingsBuilder applyDefaults() {
        // Any value of 0 or below counts as unset and becomes 100. A positive size that is already
        // set is kept.
        if (settings.maxSize <= 0) {
            settings.maxSize = 100;
        }
        return this;
    }

    public LogSettingsBuilder setUploadFilter(LogUploadFilter filter) {
        settings.uploadFilter = filter;
        return this;
    }

    public LogSettingsBuilder setReportUrl(String url) {
        settings.reportUrl = url;
        return this;
    }

    public LogSettings build() {
        // Calling build twice gives the same instance, and build does not call applyDefaults.
        return settings;
    }
}
