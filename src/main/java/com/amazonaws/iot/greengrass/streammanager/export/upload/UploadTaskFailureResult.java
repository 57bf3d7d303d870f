/*
 * Failure variant of an upload result that adds the throwable and the time the upload failed.
 * Instances come from the Lombok builder generated on the private constructor. toBuilder copies
 * all seven values into a new builder so a caller can change some and build a new result.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class UploadTaskFailureResult extends UploadTaskResult {
    private final Throwable throwable;
    /**
     * Null when the builder does not set it, as the skip-message path of the uploader does.
     */
    private final Instant lastFailedUploadTime;

    @Builder
    private UploadTaskFailureResult(ExportStreamIdentifierV1 identifier, UploadStatus uploadStatus,
                                    Duration duration, Throwable throwable,
                                    Instant lastFailedUploadTime, Long lastSkippedSequenceNumber,
                                    byte[] destinationExportState) {
        // Hands the shared values to the superclass constructor, in its field order.
        super(identifier, uploadStatus, duration, lastSkippedSequenceNumber, destinationExportState);
        this.throwable = throwable;
        this.lastFailedUploadTime = lastFailedUploadTime;
    }

    /**
     * Reads the superclass fields directly, since they are protected. The destination state is
     * passed as the same array, not a copy.
     */
    public UploadTaskFailureResultBuilder toBuilder() {
        return new UploadTaskFailureResultBuilder()
                .identifier(identifier)
                .uploadStatus(uploadStatus)
                .duration(duration)
                .throwable(throwable)
                .lastFailedUploadTime(lastFailedUploadTime)
                .lastSkippedSequenceNumber(lastSkippedSequenceNumber)
                .destinationExportState(destinationExportState);
    }

}
