/*
 * Lists the states an export task can report, from 0 for Success to 3 for Canceled. Jackson writes
 * the code through value() and reads a number back through fromValue, so JSON carries 2 rather
 * than InProgress.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * State of an export task that a status message reports.
 */
public enum Status {

    Success(0L),
    Failure(1L),
    InProgress(2L),
    Canceled(3L);

    /**
     * Codes must stay distinct: the static block puts each one into a HashMap, and a repeated code
     * would replace the earlier constant, so fromValue could never return it.
     */
    private final Long value;

    private static final Map<Long, Status> CONSTANTS = new HashMap<>();

    static {
        for (Status c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    Status(Long value) {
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
    public static Status fromValue(Long value) {
        Status constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
