/*
 * Looks up a namespace's handlers by name. Both lookups return the same stateless
 * TimestampNamespace, which implements both interfaces, and both fail alike on an unknown name.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.namespaces;

import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;

/**
 * Gives the evaluator and the verifier of a namespace by its name. The only namespace is
 * "timestamp".
 */
public final class NamespaceFactory {
    private static final TimestampNamespace TIMESTAMP = new TimestampNamespace();

    private NamespaceFactory() {
    }

    /**
     * @throws InvalidCustomKeyException if no namespace has this name
     */
    public static NamespaceEvaluator getNamespaceEvaluator(String namespace) throws InvalidCustomKeyException {
        return get(namespace);
    }

    /**
     * @throws InvalidCustomKeyException if no namespace has this name
     */
    public static NamespaceVerifier getNamespaceVerifier(String namespace) throws InvalidCustomKeyException {
        return get(namespace);
    }

    private static TimestampNamespace get(String namespace) throws InvalidCustomKeyException {
        // Calling equals on the constant makes a null name fall through to the exception instead
        // of a NullPointerException; the match is case-sensitive, so "Timestamp" is unknown.
        if (TimestampNamespace.NAME.equals(namespace)) {
            return TIMESTAMP;
        }
        throw new InvalidCustomKeyException("Unknown namespace in the expression: " + namespace);
    }
}
