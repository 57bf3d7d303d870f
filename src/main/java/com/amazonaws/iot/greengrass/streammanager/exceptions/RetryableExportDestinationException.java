/*
 * Subtype of ExportDestinationException with the same constructors, so callers can tell a
 * retryable destination failure apart by its type.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class RetryableExportDestinationException extends ExportDestinationException {

    public RetryableExportDestinationException(String message) {
        super(message);
    }

    public RetryableExportDestinationException(String message, Throwable cause) {
        super(message, cause);
    }
}
