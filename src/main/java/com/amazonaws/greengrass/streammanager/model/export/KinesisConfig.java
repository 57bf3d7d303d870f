/*
 * Configures export to one Kinesis data stream: the identifier and stream name are required, the
 * batching fields and start position have lower bounds, and the priority and disabled flag are
 * free. The with-methods store whatever they are given, nulls included, and return this.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Export to a Kinesis data stream.
 */
@Data
@NoArgsConstructor
public class KinesisConfig {
    @NotNull
    private String identifier;
    @NotNull
    private String kinesisStreamName;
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

    public KinesisConfig withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public KinesisConfig withKinesisStreamName(String kinesisStreamName) {
        this.kinesisStreamName = kinesisStreamName;
        return this;
    }

    /**
     * Bounds apply only at validation: 1 is the smallest accepted batch size, and 0 is stored here
     * but rejected there.
     */
    public KinesisConfig withBatchSize(Long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public KinesisConfig withBatchIntervalMillis(Long batchIntervalMillis) {
        this.batchIntervalMillis = batchIntervalMillis;
        return this;
    }

    public KinesisConfig withPriority(Long priority) {
        this.priority = priority;
        return this;
    }

    public KinesisConfig withStartSequenceNumber(Long startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
        return this;
    }

    public KinesisConfig withDisabled(Boolean disabled) {
        this.disabled = disabled;
        return this;
    }
}
