package com.amazonaws.iot.greengrass.streammanager.exceptions;

/**
 * Throw this when security failed
 */
public class AuthException extends Exception {
    /**
     * Thrown when a security check fails.
     */
    public AuthException(String msg) {
        super(msg);
    }
}
