/*
 * Pairs a required StatusLevel with an optional status stream name, as a mutable bean built by
 * chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where an export writes its status messages, and the least severe level it writes.
 */
@Data
@NoArgsConstructor
public class StatusConfig {
    @NotNull
    private StatusLevel statusLevel;
    /** Stream that receives the status messages; unset or empty writes none. */
    private String statusStreamName;

    public StatusConfig withStatusLevel(StatusLevel statusLevel) {
        this.statusLevel = statusLevel;
        return this;
    }

    /**
     * The name has no constraint, so both null and "" pass validation.
     */
    public StatusConfig withStatusStreamName(String statusStreamName) {
        this.statusStreamName = statusStreamName;
        return this;
    }
}
