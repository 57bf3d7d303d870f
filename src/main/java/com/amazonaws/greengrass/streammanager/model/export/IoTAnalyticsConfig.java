/*
 * Configures export to one IoT Analytics channel: the identifier and channel are required, the
 * batching fields and start position have lower bounds, and the priority, ID prefix and disabled
 * flag are free. Setters store any value; the annotations apply only when a validator runs.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Export to an IoT Analytics channel.
 */
@Data
@NoArgsConstructor
public class IoTAnalyticsConfig {
    @NotNull
    private String identifier;
    @NotNull
    private String iotChannel;
    /**
     * The prefix has no constraint, so it may be null, empty or any text.
     */
    private String iotMsgIdPrefix;
    /** Most messages in one upload; the exporter caps it per destination. */
    @Min(1)
    private Long batchSize;
    /** Longest time a message waits for its batch to fill. */
    @Min(0)
    private Long batchIntervalMillis;
    /**
     * Priority is unbounded here, so negative priorities also pass validation.
     */
    private Long priority;
    /** First sequence number to export. */
    @Min(0)
    private Long startSequenceNumber;
    private Boolean disabled;

    public IoTAnalyticsConfig withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public IoTAnalyticsConfig withIotChannel(String iotChannel) {
        this.iotChannel = iotChannel;
        return this;
    }

    public IoTAnalyticsConfig withIotMsgIdPrefix(String iotMsgIdPrefix) {
        this.iotMsgIdPrefix = iotMsgIdPrefix;
        return this;
    }

    public IoTAnalyticsConfig withBatchSize(Long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public IoTAnalyticsConfig withBatchIntervalMillis(Long batchIntervalMillis) {
        this.batchIntervalMillis = batchIntervalMillis;
        return this;
    }

    public IoTAnalyticsConfig withPriority(Long priority) {
        this.priority = priority;
        return this;
    }

    public IoTAnalyticsConfig withStartSequenceNumber(Long startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
        return this;
    }

    public IoTAnalyticsConfig withDisabled(Boolean disabled) {
        this.disabled = disabled;
        return this;
    }
}
