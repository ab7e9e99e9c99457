/*
 * Feedback submission reply, carrying code, message and a boolean data result.
 */
package com.miui.guardprovider.aiguard.service;

public record FeedbackResponse(int code, String message, boolean data) {
}
