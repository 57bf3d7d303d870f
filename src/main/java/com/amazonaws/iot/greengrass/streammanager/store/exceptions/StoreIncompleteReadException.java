/*
 * The message is built from the two counts: expected 32 and actual -1 gives "incomplete read:
 * expected 32 bytes, got -1".
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * A read returned fewer bytes than it needed; actual is -1 when the end of the file was reached.
 */
public class StoreIncompleteReadException extends StoreException {
    public StoreIncompleteReadException(int expected, int actual) {
        super(String.format("incomplete read: expected %d bytes, got %d", expected, actual));
    }
}
