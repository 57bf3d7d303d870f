/*
 * Ranks status severity from ERROR to TRACE as Long codes 0 to 4. Jackson writes the code through
 * value() and reads it back through fromValue, which finds the constant in CONSTANTS.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Severity of a status message.
 */
public enum StatusLevel {

    /**
     * A larger value is less severe: a status config writes the messages whose value is at most its own.
     */
    ERROR(0L),
    WARN(1L),
    INFO(2L),
    DEBUG(3L),
    TRACE(4L);

    /**
     * Codes rise with declaration order, for example WARN 1 before INFO 2. While that holds,
     * comparing values and comparing ordinals give the same order.
     */
    private final Long value;

    private static final Map<Long, StatusLevel> CONSTANTS = new HashMap<>();

    static {
        for (StatusLevel c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    StatusLevel(Long value) {
        this.value = value;
    }

    @JsonValue
    public Long value() {
        return this.value;
    }

    /**
     * Looks up a constant by its value; an unknown value or null throws IllegalArgumentException.
     */
    @JsonCreator
    public static StatusLevel fromValue(Long value) {
        StatusLevel constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
