/*
 * Immutable value (Lombok @Value) describing a successful upload task: how many messages and bytes
 * were exported, when the last upload happened and the last exported sequence number. The shared
 * result fields are held by the superclass. Equality and toString include the superclass fields.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/**
 * Class representing the result of a successful upload task.
 */
@Value
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UploadTaskSuccessResult extends UploadTaskResult {
    private int messagesExported;
    private long bytesExported;
    private Instant lastUploadTime;
    /**
     * Sequence number of the last message exported by this task.
     */
    private Long lastExportedSequenceNumber;

    /**
     * Outside code builds instances through the generated builder; toBuilder copies a result with
     * some fields changed. lastSkippedSequenceNumber and destinationExportState are passed only to
     * the superclass.
     */
    @Builder(toBuilder = true)
    private UploadTaskSuccessResult(final ExportStreamIdentifierV1 identifier, final UploadStatus uploadStatus,
            final Duration duration, final Instant lastUploadTime, int messagesExported, long bytesExported,
            final Long lastExportedSequenceNumber, final Long lastSkippedSequenceNumber,
            byte[] destinationExportState) {
        super(identifier, uploadStatus, duration, lastSkippedSequenceNumber, destinationExportState);
        this.messagesExported = messagesExported;
        this.bytesExported = bytesExported;
        this.lastUploadTime = lastUploadTime;
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
    }
}
