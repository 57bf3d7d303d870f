/*
 * Holds a timestamp as two boxed Long fields that chaining withers set, and Lombok @Data adds the
 * getters, setters, equals, hashCode and toString.
 */
package com.amazonaws.greengrass.streammanager.model.sitewise;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A timestamp: seconds since the epoch and nanoseconds within that second.
 */
@Data
@NoArgsConstructor
public class TimeInNanos {
    @NotNull
    private Long timeInSeconds;
    private Long offsetInNanos;

    public TimeInNanos withTimeInSeconds(Long timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
        return this;
    }

    public TimeInNanos withOffsetInNanos(Long offsetInNanos) {
        this.offsetInNanos = offsetInNanos;
        return this;
    }
}
