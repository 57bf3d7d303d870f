/*
 * Checked base exception that several export failure types extend.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
