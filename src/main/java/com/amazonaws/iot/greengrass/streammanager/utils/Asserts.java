/*
 * Static condition checks that fail fast with IllegalStateException; the one-argument form
 * delegates to the two-argument one with a fixed message.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

/**
 * Checks of conditions the code relies on. They always run, whether or not the JVM was started
 * with assertions enabled.
 */
public final class Asserts {
    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private Asserts() {
    }

    /**
     * @throws IllegalStateException when the condition is false
     */
    public static void assertThis(boolean condition) {
        assertThis(condition, "assertion failed");
    }

    /**
     * @throws IllegalStateException with the given message when the condition is false
     */
    public static void assertThis(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
