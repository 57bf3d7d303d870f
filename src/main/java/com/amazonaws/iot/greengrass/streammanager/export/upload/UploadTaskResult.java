/*
 * Base result of one upload attempt. Lombok's Data generates getters, equals, hashCode, toString
 * and a constructor taking the five final fields in declaration order.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;

import lombok.Data;

@Data
public class UploadTaskResult {
    protected final ExportStreamIdentifierV1 identifier;
    protected final UploadStatus uploadStatus;
    protected final Duration duration;
    /**
     * A boxed Long, so it can be null when nothing was skipped.
     */
    protected final Long lastSkippedSequenceNumber;
    protected final byte[] destinationExportState;
}
