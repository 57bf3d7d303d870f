/*
 * Says whether a stream lives in files or only in memory, coded as a Long that Jackson writes
 * through value() and resolves through fromValue. The static block fills CONSTANTS after the
 * constants exist, because an enum constructor cannot use a static field of its own type that is
 * not yet initialized.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a stream keeps its messages: in files under the store root, or in memory only.
 */
public enum Persistence {

    File(0L),
    Memory(1L);

    private final Long value;

    private static final Map<Long, Persistence> CONSTANTS = new HashMap<>();

    static {
        for (Persistence c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    Persistence(Long value) {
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
    public static Persistence fromValue(Long value) {
        Persistence constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
