/*
 * Wraps an IOException and uses its toString, which gives the class name and message, as this
 * exception's message.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

import java.io.IOException;

/**
 * An I/O error while reading or writing the files of a stream.
 */
public class StoreIOException extends StoreException {
    public StoreIOException(IOException cause) {
        super(cause.toString(), cause);
    }
}
