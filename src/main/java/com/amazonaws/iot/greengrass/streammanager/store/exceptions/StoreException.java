/*
 * Because this is checked, every subclass must be declared or caught; both constructors hand their
 * arguments straight to Exception.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Checked base of the errors raised by the message store.
 */
public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
