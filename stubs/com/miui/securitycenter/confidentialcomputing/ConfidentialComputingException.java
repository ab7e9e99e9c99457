/*
 * Stand-in for the security center's confidential-computing error (outside code that cannot be
 * had): thrown when a session cannot be opened or data cannot be encrypted.
 */
package com.miui.securitycenter.confidentialcomputing;

public class ConfidentialComputingException extends Exception {
    public ConfidentialComputingException(String message, Throwable cause) {
        super(message, cause);
    }
}
