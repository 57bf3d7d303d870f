/*
 * Rejects a connect request by its version, keeping the number in the message and behind a Lombok
 * getter.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

import lombok.Getter;

public class ConnectVersionNotSupportedException extends BadRequestException {

    @Getter
    final int version;

    public ConnectVersionNotSupportedException(int version) {
        super("Connect version not supported. Version = " + version);
        this.version = version;
    }
}
