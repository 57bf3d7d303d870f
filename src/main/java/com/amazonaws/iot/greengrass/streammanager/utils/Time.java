/*
 * Small static helpers over java.time: the current instant, and the shorter or longer of two
 * durations.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import java.time.Duration;
import java.time.Instant;

/**
 * Time helpers shared by the store and the exporter.
 */
public final class Time {
    private Time() {
    }

    /**
     * The current instant of the system clock (UTC).
     */
    public static Instant currentInstant() {
        return Instant.now();
    }

    /**
     * The shorter of two durations.
     */
    public static Duration minOf(Duration a, Duration b) {
        // On a tie, both this and maxOf return the first argument.
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * The longer of two durations.
     */
    public static Duration maxOf(Duration a, Duration b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
