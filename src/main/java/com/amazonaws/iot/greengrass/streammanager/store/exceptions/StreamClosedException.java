/*
 * Checked store error made from a message alone, with no cause.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * The message stream has been closed.
 */
public class StreamClosedException extends StoreException {
    public StreamClosedException(String message) {
        super(message);
    }
}
