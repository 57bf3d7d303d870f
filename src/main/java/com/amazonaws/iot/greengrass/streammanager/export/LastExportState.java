/*
 * Holds one snapshot of a stream's export progress: upload status, last exported and skipped
 * sequence numbers, running byte and message totals, timing, any failure cause and an opaque
 * per-destination state blob. Lombok generates its builder, accessors, equality, string form and
 * all-arguments constructor.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadStatus;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class LastExportState {
    private UploadStatus uploadStatus;
    private long lastExportedSequenceNumber;
    private long lastSkippedSequenceNumber;
    private long totalExportedBytes;
    private long totalExportedMessages;
    private Instant lastExportTime;
    private Throwable throwable;
    private Instant lastFailedUploadTime;
    private byte[] destinationExportState;

    /**
     * Gives callers a string in place of the Throwable, returning an empty string when no failure
     * is recorded; a recorded Throwable without a message still yields null here.
     */
    public String getExceptionMessage() {
        if (throwable == null) {
            return "";
        } else {
            return throwable.getMessage();
        }
    }
}
