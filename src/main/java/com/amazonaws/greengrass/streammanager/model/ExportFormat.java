/*
 * Offers two export formats, RAW_NOT_BATCHED with code 0 and JSON_BATCHED with code 1. Jackson
 * writes the code through value() and maps a number back through fromValue and the CONSTANTS map.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * How the HTTP export sends messages: each payload alone, or a JSON array of messages per batch.
 */
public enum ExportFormat {

    RAW_NOT_BATCHED(0L),
    JSON_BATCHED(1L);

    private final Long value;

    private static final Map<Long, ExportFormat> CONSTANTS = new HashMap<>();

    static {
        for (ExportFormat c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    ExportFormat(Long value) {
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
    public static ExportFormat fromValue(Long value) {
        ExportFormat constant = CONSTANTS.get(value);
        if (constant == null) {
            // Concatenating with "" turns a null argument into the text "null", so fromValue(null)
            // and fromValue(2L) both throw, with the messages "null" and "2".
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
