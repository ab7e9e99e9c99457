package com.cyroza.engine.log.callback;

/**
 * Told about the URL log reporter's work; UrlLogManager.report hands it to the reporter.
 */
public interface UpdateListener {
}
