/*
 * A single yes-or-no check on the text of a value, needing no evaluation input.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces;

/**
 * Tells whether a value is allowed in an expression of one namespace.
 */
public interface NamespaceVerifier {
    boolean isValidValue(String value);
}
