package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Value
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UploadTaskSuccessResult extends UploadTaskResult {
    // The number of messages exported in this iteration
    private final int messagesExported;

    // Total bytes exported
    private final long bytesExported;

    // The last exported sequence number
    private final long lastExportedSequenceNumber;

    @Builder(toBuilder = true)
    private UploadTaskSuccessResult(final ExportStreamIdentifierV1 identifier,
                                    final UploadStatus uploadStatus,
                                    final Duration duration,
                                    final Instant lastUploadTime,
                                    final int messagesExported,
                                    final long bytesExported,
                                    final long lastExportedSequenceNumber) {
        super(identifier, uploadStatus, duration, lastUploadTime);
        this.messagesExported = messagesExported;
        this.bytesExported = bytesExported;
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
    }
}
