/*
 * Checked store error that carries only a message, with no cause attached.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * A stream with the given name already exists.
 */
public class StreamAlreadyExistsException extends StoreException {
    public StreamAlreadyExistsException(String message) {
        super(message);
    }
}
