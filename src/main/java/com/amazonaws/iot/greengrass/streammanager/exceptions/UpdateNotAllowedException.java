/*
 * Bad-request exception carrying only a message, for updates that are rejected.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

public class UpdateNotAllowedException extends BadRequestException {
    public UpdateNotAllowedException(String msg) {
        super(msg);
    }
}
