package com.amazonaws.iot.greengrass.streammanager.exceptions;

/**
 * Exception that occurs when an export destination fails to export.
 */
public class ExportDestinationException extends Exception {
    /**
     * Base for failures when sending data to an export destination.
     */
    public ExportDestinationException(String message) {
        super(message);
    }

    public ExportDestinationException(String message, Throwable cause) {
        super(message, cause);
    }
}
