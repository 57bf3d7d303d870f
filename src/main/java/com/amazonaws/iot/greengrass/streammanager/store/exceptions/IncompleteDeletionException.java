/*
 * Checked store error built from a caller's message, with the failure behind the incomplete delete
 * kept as its cause.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Some of the files of a stream could not be deleted.
 */
public class IncompleteDeletionException extends StoreException {
    public IncompleteDeletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
