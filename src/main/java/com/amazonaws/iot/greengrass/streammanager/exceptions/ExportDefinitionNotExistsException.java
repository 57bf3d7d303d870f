package com.amazonaws.iot.greengrass.streammanager.exceptions;

/**
 * Exception when an exportDefinition has not been created but user is trying to mutate or read the definition.
 */
class ExportDefinitionNotExistsException extends ExportException {
    /**
     * Package-private; raised when an export definition is read or changed before it exists.
     */
    ExportDefinitionNotExistsException(String message) {
        super(message);
    }
}
