/*
 * Records one export's progress: the last sequence number and time, the latest error text, and
 * running totals of bytes and messages. It is a mutable bean with no-args and all-args
 * constructors and chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How far one export of a stream has got.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportStatus {
    /**
     * The all-args constructor takes the six fields in this order, identifier first, so moving a
     * field changes which argument fills it. Swapping two adjacent Longs would still compile.
     */
    private String exportIdentifier;
    private Long lastExportedSequenceNumber;
    /** Epoch milliseconds. */
    private Long lastExportTime;
    /** Error of the last failed upload, if any. */
    private String errorMessage;
    /**
     * These are plain values with no arithmetic here; whoever updates them sets the new totals.
     */
    private Long totalExportedBytes;
    private Long totalExportedMessages;

    public ExportStatus withExportIdentifier(String exportIdentifier) {
        this.exportIdentifier = exportIdentifier;
        return this;
    }

    public ExportStatus withLastExportedSequenceNumber(Long lastExportedSequenceNumber) {
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
        return this;
    }

    public ExportStatus withLastExportTime(Long lastExportTime) {
        this.lastExportTime = lastExportTime;
        return this;
    }

    public ExportStatus withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public ExportStatus withTotalExportedBytes(Long totalExportedBytes) {
        this.totalExportedBytes = totalExportedBytes;
        return this;
    }

    public ExportStatus withTotalExportedMessages(Long totalExportedMessages) {
        this.totalExportedMessages = totalExportedMessages;
        return this;
    }
}
