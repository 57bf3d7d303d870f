/*
 * Assembles one status report: the event kind, level, task state, context, text and a time in
 * epoch milliseconds, as a mutable bean built by chained with-calls. No field is required, and
 * none is filled in for the caller.
 */
package com.amazonaws.greengrass.streammanager.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of an export task, appended as JSON to the status stream of its export.
 */
@Data
@NoArgsConstructor
public class StatusMessage {
    private EventType eventType;
    private StatusLevel statusLevel;
    private Status status;
    private StatusContext statusContext;
    private String message;
    private Long timestampEpochMs;

    public StatusMessage withEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public StatusMessage withStatusLevel(StatusLevel statusLevel) {
        this.statusLevel = statusLevel;
        return this;
    }

    public StatusMessage withStatus(Status status) {
        this.status = status;
        return this;
    }

    public StatusMessage withStatusContext(StatusContext statusContext) {
        this.statusContext = statusContext;
        return this;
    }

    public StatusMessage withMessage(String message) {
        this.message = message;
        return this;
    }

    public StatusMessage withTimestampEpochMs(Long timestampEpochMs) {
        this.timestampEpochMs = timestampEpochMs;
        return this;
    }
}
