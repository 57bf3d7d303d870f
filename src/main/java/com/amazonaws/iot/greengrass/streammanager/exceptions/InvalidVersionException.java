/*
 * Checked exception carrying only a message about an invalid version.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class InvalidVersionException extends Exception {
    public InvalidVersionException(String msg) {
        super(msg);
    }
}
