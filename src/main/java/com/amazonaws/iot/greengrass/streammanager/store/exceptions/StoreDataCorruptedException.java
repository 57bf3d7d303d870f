/*
 * IndexEntry.fromByteBuffer throws this on a checksum mismatch, and FileLogSegment.recover treats
 * it as a bad index entry.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Data read from a stream's files does not pass its checks.
 */
public class StoreDataCorruptedException extends StoreException {
    public StoreDataCorruptedException(String message) {
        super(message);
    }
}
