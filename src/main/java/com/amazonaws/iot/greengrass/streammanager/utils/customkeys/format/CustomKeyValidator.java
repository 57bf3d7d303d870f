/*
 * Contract for checking a custom key's expressions, throwing InvalidCustomKeyException when the
 * key is rejected.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

interface CustomKeyValidator {
    void validate(String str) throws InvalidCustomKeyException;
}
