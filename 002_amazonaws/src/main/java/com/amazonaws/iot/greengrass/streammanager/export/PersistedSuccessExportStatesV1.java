package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.iot.greengrass.streammanager.dao.VersionedDao;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Persisted data describing the states of success export per MessageStream
 * A success export is the one that exporter persisted the states.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PersistedSuccessExportStatesV1 extends VersionedDao {
    private static final int VERSION = 1;
    /**
     * Every constructor passes this key with VERSION 1.
     */
    private static final String KEY = "export.states";

    /**
     * Primitives, so these are never null and read as 0 until set.
     */
    private long lastExportedSequenceNumber;
    private long totalExportedBytes;
    private Instant lastExportTime;

    /**
     * Leaves both counters at 0 and lastExportTime null.
     */
    public PersistedSuccessExportStatesV1() {
        super(VERSION, KEY);
    }

    @Builder
    public PersistedSuccessExportStatesV1(long lastExportedSequenceNumber, long totalExportedBytes, Instant lastExportTime) {
        super(VERSION, KEY);
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
        this.totalExportedBytes = totalExportedBytes;
        this.lastExportTime = lastExportTime;
    }
}
