/*
 * The fields are package-private, so only classes in this package, such as the builder, can set or
 * read them.
 */
package com.cyroza.engine.log;

/**
 * A log reporter's settings, made by LogSettingsBuilder.
 */
public final class LogSettings {
    String profileName;
    String exceptionName;
    Class handlerClass;
    String channel;
    String logDir;
    int maxSize;
    LogUploadFilter uploadFilter;
    String reportUrl;
}
