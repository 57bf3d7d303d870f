/*
 * Holds a single property value: a required Variant value, a required TimeInNanos timestamp and an
 * optional Quality, set by chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model.sitewise;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value of an asset property.
 */
@Data
@NoArgsConstructor
public class AssetPropertyValue {
    @NotNull
    private Variant value;
    @NotNull
    private TimeInNanos timestamp;
    private Quality quality;

    public AssetPropertyValue withValue(Variant value) {
        this.value = value;
        return this;
    }

    public AssetPropertyValue withTimestamp(TimeInNanos timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public AssetPropertyValue withQuality(Quality quality) {
        this.quality = quality;
        return this;
    }
}
