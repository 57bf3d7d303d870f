/*
 * Offers two choices for a full stream, RejectNewData with code 0 and OverwriteOldestData with
 * code 1. Jackson writes the code through value() and turns a number back into a constant through
 * fromValue.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * What an append to a full stream does: fail, or drop the oldest segment to make room.
 */
public enum StrategyOnFull {

    RejectNewData(0L),
    OverwriteOldestData(1L);

    private final Long value;

    private static final Map<Long, StrategyOnFull> CONSTANTS = new HashMap<>();

    static {
        for (StrategyOnFull c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    StrategyOnFull(Long value) {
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
    public static StrategyOnFull fromValue(Long value) {
        // HashMap.get compares Long keys with equals, so a boxed 1L created anywhere finds
        // OverwriteOldestData, not only the instance stored.
        StrategyOnFull constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
