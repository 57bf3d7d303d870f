/*
 * Configures export to one HTTP endpoint: a required identifier and URI, a batch size and interval
 * bounded by @Min, and an optional priority, start position, disabled flag and format. Only a
 * validator enforces the bounds; with-methods and setters store any value.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import com.amazonaws.greengrass.streammanager.model.ExportFormat;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Export to an HTTP endpoint.
 */
@Data
@NoArgsConstructor
public class HTTPConfig {
    @NotNull
    private String identifier;
    /**
     * Only null is rejected; the form of the URI is not checked here, so any string passes.
     */
    @NotNull
    private String uri;
    /** Most messages in one upload; the exporter caps it per destination. */
    @Min(1)
    private Long batchSize;
    /** Longest time a message waits for its batch to fill. */
    @Min(0)
    private Long batchIntervalMillis;
    private Long priority;
    /** First sequence number to export. */
    @Min(0)
    private Long startSequenceNumber;
    private Boolean disabled;
    /** Unset sends each message alone (RAW_NOT_BATCHED). */
    private ExportFormat exportFormat;

    public HTTPConfig withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public HTTPConfig withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public HTTPConfig withBatchSize(Long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public HTTPConfig withBatchIntervalMillis(Long batchIntervalMillis) {
        this.batchIntervalMillis = batchIntervalMillis;
        return this;
    }

    public HTTPConfig withPriority(Long priority) {
        this.priority = priority;
        return this;
    }

    public HTTPConfig withStartSequenceNumber(Long startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
        return this;
    }

    public HTTPConfig withDisabled(Boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /**
     * Null is kept as null; nothing here swaps in RAW_NOT_BATCHED.
     */
    public HTTPConfig withExportFormat(ExportFormat exportFormat) {
        this.exportFormat = exportFormat;
        return this;
    }
}
