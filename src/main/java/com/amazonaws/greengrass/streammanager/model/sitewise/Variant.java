/*
 * Holds a property value in one of four nullable boxed fields, and each chaining wither returns
 * this.
 */
package com.amazonaws.greengrass.streammanager.model.sitewise;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A property value; one of the fields is set.
 */
@Data
@NoArgsConstructor
public class Variant {
    /**
     * Each wither sets only its own field and leaves the other three as they were, so a second
     * wither call in a chain leaves two fields set.
     */
    private String stringValue;
    private Long integerValue;
    private Double doubleValue;
    private Boolean booleanValue;

    public Variant withStringValue(String stringValue) {
        this.stringValue = stringValue;
        return this;
    }

    public Variant withIntegerValue(Long integerValue) {
        this.integerValue = integerValue;
        return this;
    }

    public Variant withDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
        return this;
    }

    public Variant withBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
        return this;
    }
}
