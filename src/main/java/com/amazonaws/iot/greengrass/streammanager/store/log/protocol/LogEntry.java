/*
 * Pairs a header with its payload bytes and supplies the buffers the log writer sends to the file.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import java.nio.ByteBuffer;

import lombok.Value;

/**
 * A header and its payload, stored one after the other in a segment's log file.
 */
@Value
public class LogEntry {
    LogEntryHeader header;
    byte[] payload;

    /**
     * The bytes the entry takes in the log file: the header and the payload.
     */
    public int getLogEntrySize() {
        // A 100-byte payload takes 132 bytes, counting the 32-byte header.
        return LogEntryHeader.SIZE_BYTES + payload.length;
    }

    public ByteBuffer fillHeaderBuffer(final ByteBuffer buf) {
        return header.fillBuffer(buf);
    }

    /**
     * A new buffer over the whole payload array, as the channel writer expects.
     */
    public ByteBuffer getPayloadBuffer() {
        // wrap shares the array, so any change to payload shows in the buffer.
        return ByteBuffer.wrap(payload);
    }
}
