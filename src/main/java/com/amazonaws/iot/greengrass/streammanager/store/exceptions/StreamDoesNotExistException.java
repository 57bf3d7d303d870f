/*
 * Checked store error made from a message alone, with no cause.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * No stream has the given name.
 */
public class StreamDoesNotExistException extends StoreException {
    public StreamDoesNotExistException(String message) {
        super(message);
    }
}
