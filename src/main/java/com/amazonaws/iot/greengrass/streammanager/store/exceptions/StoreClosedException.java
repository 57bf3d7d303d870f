/*
 * Built either from a caller's message with no cause, or by wrapping an NIO ClosedChannelException
 * under a fixed message, which keeps the channel error as the cause.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

import java.nio.channels.ClosedChannelException;

/**
 * The store, or the file it was working on, has been closed. Not a {@link StoreIOException}, so
 * callers can tell the two apart.
 */
public class StoreClosedException extends StoreException {
    public StoreClosedException(String message) {
        super(message);
    }

    public StoreClosedException(ClosedChannelException cause) {
        super("the store file is closed", cause);
    }
}
