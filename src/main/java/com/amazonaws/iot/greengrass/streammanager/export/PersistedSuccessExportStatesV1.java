/*
 * Stores the success-side export progress as a versioned record: both constructors pass version 1
 * and the key "export.states" to VersionedDao. Unlike LastExportState, it holds no upload status,
 * failure cause or failure time.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.iot.greengrass.streammanager.dao.VersionedDao;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class PersistedSuccessExportStatesV1 extends VersionedDao {
    private static final int VERSION = 1;
    private static final String KEY = "export.states";

    private long lastExportedSequenceNumber;
    private long totalExportedBytes;
    private long totalExportedMessages;
    private Instant lastExportTime;
    private long lastSkippedSequenceNumber;
    private byte[] destinationExportState;

    /**
     * Fields left at defaults, zero for the longs and null for the Instant and array.
     */
    public PersistedSuccessExportStatesV1() {
        super(VERSION, KEY);
    }

    public PersistedSuccessExportStatesV1(long lastExportedSequenceNumber, long totalExportedBytes,
                                          long totalExportedMessages, Instant lastExportTime,
                                          long lastSkippedSequenceNumber, byte[] destinationExportState) {
        super(VERSION, KEY);
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
        this.totalExportedBytes = totalExportedBytes;
        this.totalExportedMessages = totalExportedMessages;
        this.lastExportTime = lastExportTime;
        this.lastSkippedSequenceNumber = lastSkippedSequenceNumber;
        // The array is stored as passed, without copying.
        this.destinationExportState = destinationExportState;
    }
}
