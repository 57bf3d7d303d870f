/*
 * ExportException subtype carrying a message about an unrecognized export configuration type.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class UnknownExportConfigTypeException extends ExportException {
    public UnknownExportConfigTypeException(String message) {
        super(message);
    }
}
