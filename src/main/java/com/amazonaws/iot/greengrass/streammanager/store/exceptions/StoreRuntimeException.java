/*
 * Extends RuntimeException rather than StoreException, so a catch of StoreException does not catch
 * it.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Unchecked error about the store's settings or state, raised where a checked exception cannot be
 * declared.
 */
public class StoreRuntimeException extends RuntimeException {
    public StoreRuntimeException(String message) {
        super(message);
    }
}
