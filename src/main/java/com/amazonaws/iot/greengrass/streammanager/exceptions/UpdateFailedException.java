/*
 * Checked exception carrying only a message, thrown when an update fails.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class UpdateFailedException extends Exception {
    public UpdateFailedException(String msg) {
        super(msg);
    }
}
