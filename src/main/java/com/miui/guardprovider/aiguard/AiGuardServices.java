/*
 * Singleton whose getEntryPoint returns a provider that builds a new FeedbackService on each call.
 * The property is read at that moment, so a changed setting applies to the next client.
 */
package com.miui.guardprovider.aiguard;

import network.FeedbackService;

/**
 * The AI guard's service entry points. The feedback server's address is the setting
 * {@link #FEEDBACK_URL} (a system property), which points at this machine unless set.
 */
public final class AiGuardServices {
    public static final String FEEDBACK_URL = "aiguard.feedback.url";
    private static final AiGuardServices INSTANCE = new AiGuardServices();

    public static AiGuardServices getInstance() {
        return INSTANCE;
    }

    AlertActivity.ClientProvider getEntryPoint() {
        return () -> new FeedbackService(System.getProperty(FEEDBACK_URL, "http://127.0.0.1:8787/"));
    }
}
