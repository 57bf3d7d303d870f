/*
 * Configures export to IoT SiteWise. Only the identifier is required, and there is no destination
 * field. The batch size, interval and start position have lower bounds checked by validation, and
 * all fields are nullable values set by chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Export of PutAssetPropertyValueEntry payloads to IoT SiteWise.
 */
@Data
@NoArgsConstructor
public class IoTSiteWiseConfig {
    @NotNull
    private String identifier;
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
    /**
     * A Boolean, so it can be null as well as true or false; nothing here treats null as either.
     */
    private Boolean disabled;

    public IoTSiteWiseConfig withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public IoTSiteWiseConfig withBatchSize(Long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public IoTSiteWiseConfig withBatchIntervalMillis(Long batchIntervalMillis) {
        this.batchIntervalMillis = batchIntervalMillis;
        return this;
    }

    public IoTSiteWiseConfig withPriority(Long priority) {
        this.priority = priority;
        return this;
    }

    public IoTSiteWiseConfig withStartSequenceNumber(Long startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
        return this;
    }

    public IoTSiteWiseConfig withDisabled(Boolean disabled) {
        this.disabled = disabled;
        return this;
    }
}
