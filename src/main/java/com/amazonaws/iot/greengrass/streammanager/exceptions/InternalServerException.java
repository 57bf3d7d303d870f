package com.amazonaws.iot.greengrass.streammanager.exceptions;

/**
 * Throw this when result is unknown
 */
class InternalServerException extends Exception {
    /**
     * Package-private; raised when the outcome of an operation is unknown.
     */
    InternalServerException(String msg) {
        super(msg);
    }
}
