/*
 * Checked exception for a rejected request, optionally carrying the failure that caused it.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class BadRequestException extends Exception {

    public BadRequestException(String msg) {
        super(msg);
    }

    public BadRequestException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
