/*
 * Names the quality of a property value with a String code equal to the constant's own name.
 * Jackson writes that string through value() and reads one back through fromValue.
 */
package com.amazonaws.greengrass.streammanager.model.sitewise;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Quality of an asset property value, as IoT SiteWise names it.
 */
public enum Quality {

    GOOD("GOOD"),
    BAD("BAD"),
    UNCERTAIN("UNCERTAIN");

    private final String value;

    /**
     * String keys compare with equals, so any string equal to "BAD" finds BAD, whatever its
     * origin.
     */
    private static final Map<String, Quality> CONSTANTS = new HashMap<>();

    static {
        for (Quality c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    Quality(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return this.value;
    }

    /**
     * Looks up a constant by its value; an unknown value or null throws IllegalArgumentException.
     */
    @JsonCreator
    public static Quality fromValue(String value) {
        // The lookup matches case exactly, so "GOOD" finds GOOD while "good" throws.
        Quality constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
