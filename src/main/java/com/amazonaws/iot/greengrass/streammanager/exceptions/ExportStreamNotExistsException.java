package com.amazonaws.iot.greengrass.streammanager.exceptions;

/**
 * Exception when user trying to create an export to a non-existing stream
 */
public class ExportStreamNotExistsException extends ExportException {

    /**
     * Raised when an export targets a stream that does not exist.
     */
    public ExportStreamNotExistsException(String message) {
        super(message);
    }
}
