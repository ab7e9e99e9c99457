/*
 * Reply envelope from the service, carrying code, message, data and traceId.
 */
package com.miui.guardprovider.aiguard.service;

public record EncryptedResponse(int code, String message, String data, String traceId) {
}
