package com.cyroza.engine.log.callback;

/**
 * Told about the URL log reporter's work; UrlLogManager.setListener hands it to the reporter.
 */
public interface LogListener {
}
