/*
 * FileLogSegment.read returns this in lastError rather than throwing it when a sequence number is
 * outside the segment.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * The requested sequence number is outside the stream.
 */
public class InvalidStreamPositionException extends StoreException {
    public InvalidStreamPositionException(String message) {
        super(message);
    }
}
