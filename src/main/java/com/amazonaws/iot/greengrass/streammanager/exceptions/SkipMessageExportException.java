/*
 * Signals that an export destination should skip messages rather than fail. It carries the last
 * skipped sequence number and the destination's export state bytes, both exposed through generated
 * getters.
 */
package com.amazonaws.iot.greengrass.streammanager.exceptions;

import lombok.Getter;

public class SkipMessageExportException extends ExportDestinationException {
    @Getter
    final Long lastSkippedSequenceNumber;
    @Getter
    final byte[] destinationExportState;

    /**
     * Both constructors set the two fields the same way; this one has no underlying cause.
     */
    public SkipMessageExportException(String message, Long lastSkippedSequenceNumber, byte[] destinationExportState) {
        super(message);
        this.lastSkippedSequenceNumber = lastSkippedSequenceNumber;
        this.destinationExportState = destinationExportState;
    }

    public SkipMessageExportException(String message, Throwable cause, Long lastSkippedSequenceNumber, byte[] destinationExportState) {
        super(message, cause);
        this.lastSkippedSequenceNumber = lastSkippedSequenceNumber;
        this.destinationExportState = destinationExportState;
    }
}
