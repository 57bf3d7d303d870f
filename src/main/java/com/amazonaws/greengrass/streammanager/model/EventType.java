/*
 * Defines the kinds of event a status message can report, each tied to a Long code. Jackson writes
 * that code through value(), so JSON carries 0 rather than the name S3Task, and reads it back
 * through fromValue, which finds it in a map that the static block fills once from values().
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * What a status message is about.
 */
public enum EventType {

    S3Task(0L);

    private final Long value;

    private static final Map<Long, EventType> CONSTANTS = new HashMap<>();

    static {
        for (EventType c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    EventType(Long value) {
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
    public static EventType fromValue(Long value) {
        EventType constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
