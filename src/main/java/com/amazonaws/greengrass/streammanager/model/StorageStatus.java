/*
 * Reports what a stream holds: the oldest and newest sequence numbers and the byte total, as a
 * mutable bean built by chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sequence numbers and bytes that a stream holds now.
 */
@Data
@NoArgsConstructor
public class StorageStatus {
    private Long oldestSequenceNumber;
    /**
     * Nothing here ties this value to oldestSequenceNumber, so any pair of values, or null, can be
     * stored.
     */
    private Long newestSequenceNumber;
    private Long totalBytes;

    public StorageStatus withOldestSequenceNumber(Long oldestSequenceNumber) {
        this.oldestSequenceNumber = oldestSequenceNumber;
        return this;
    }

    public StorageStatus withNewestSequenceNumber(Long newestSequenceNumber) {
        this.newestSequenceNumber = newestSequenceNumber;
        return this;
    }

    public StorageStatus withTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
        return this;
    }
}
