package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.StatusConfig;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * Defines common configuration options for export stream.
 */
@Builder
@Data
public class ExportStreamOptions {

    /**
     * The maximum number of data tuples to include in a single export batch.
     */
    @Builder.Default
    private final int batchSize = Integer.MAX_VALUE;

    /**
     * The maximum amount of time to collect data in between batches.
     */
    @Builder.Default
    private final Optional<Duration> batchInterval = Optional.empty();

    /**
     * The priority of the Stream. The default value is {@link Integer#MAX_VALUE}.
     */
    @Builder.Default
    private final int priority = Integer.MAX_VALUE;

    /**
     * The maximum size of a single export batch in bytes.
     */
    @Builder.Default
    private final int maxBatchSizeBytes = Integer.MAX_VALUE;

    /**
     * The sequence number to begin upload from.
     */
    @Builder.Default
    private final long startSequenceNumber = 0;

    /**
     * Whether the export stream is in disabled state or not.
     */
    @Builder.Default
    private final boolean disabled = false;

    /**
     * Configuration of how the status of the uploading tasks should be delivered.
     */
    private final StatusConfig statusConfig;
}
