/*
 * A checked exception: callers of parsing and evaluation must declare or handle it.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse;

/**
 * A custom key holds an expression that cannot be resolved.
 */
public class InvalidCustomKeyException extends Exception {
    public InvalidCustomKeyException(String message) {
        super(message);
    }
}
