/*
 * Encodes and decodes the fixed-size header written before each payload in a log file. A writer
 * calls forPayload, which truncates the timestamp to milliseconds and checksums it with the
 * payload length and payload, then writes the header with fillBuffer into a reusable buffer. A
 * reader parses one with fromByteBuffer, which checks only the magic number and the sign of the
 * length and returns the crc as stored, for comparison with the payload that follows.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.log.Utils;
import com.amazonaws.iot.greengrass.streammanager.utils.CRC;

import java.nio.ByteBuffer;
import java.time.Instant;

import lombok.Value;

/**
 * The 32-byte header before each payload in a segment's log file, big-endian:
 * magic (int), crc (long), seqNum (long), timestamp (long, epoch ms), payloadLength (int).
 * The crc is the CRC32 of the timestamp, the payload length and the payload, in that order.
 */
@Value
public class LogEntryHeader {
    /**
     * The sum of the field widths fillBuffer writes, 4 + 8 + 8 + 8 + 4; a smaller buffer makes
     * fillBuffer throw BufferOverflowException.
     */
    public static final int SIZE_BYTES = 32;
    private static final int MAGIC = 0x534D4C31;

    long crc;
    long seqNum;
    Instant timestamp;
    int payloadLength;

    /**
     * A header for a payload, with its checksum. The timestamp is kept to the millisecond, as
     * stored.
     */
    public static LogEntryHeader forPayload(final long seqNum, final Instant timestamp, final byte[] payload) {
        // Truncating first keeps the checksummed time, the stored Instant and what fillBuffer
        // writes identical: an Instant 1,000,000,123,456 ns past the epoch becomes 1,000,000 ms in
        // all three.
        final long epochMillis = timestamp.toEpochMilli();
        // The parts go in as timestamp, length, payload, and a check must pass them in the same
        // order; the seqNum is not covered.
        final long crc = CRC.calculateChecksum(Utils.longToBytes(epochMillis), Utils.intToBytes(payload.length),
                payload);
        return new LogEntryHeader(crc, seqNum, Instant.ofEpochMilli(epochMillis), payload.length);
    }

    /**
     * Reads a header from a buffer at position 0.
     *
     * @throws StoreDataCorruptedException if the magic number or the payload length is wrong
     */
    public static LogEntryHeader fromByteBuffer(final ByteBuffer buf) throws StoreDataCorruptedException {
        // Each relative get advances the position, so fields are read in the order fillBuffer
        // writes them; fewer than 32 remaining bytes give BufferUnderflowException.
        if (buf.getInt() != MAGIC) {
            throw new StoreDataCorruptedException("log entry header has a wrong magic number");
        }
        final long crc = buf.getLong();
        final long seqNum = buf.getLong();
        final Instant timestamp = Instant.ofEpochMilli(buf.getLong());
        final int payloadLength = buf.getInt();
        if (payloadLength < 0) {
            throw new StoreDataCorruptedException("log entry header has a negative payload length");
        }
        return new LogEntryHeader(crc, seqNum, timestamp, payloadLength);
    }

    /**
     * Writes the header over the whole of a 32-byte heap buffer and flips it for writing out.
     */
    public ByteBuffer fillBuffer(final ByteBuffer buf) {
        buf.clear();
        buf.putInt(MAGIC);
        buf.putLong(crc);
        buf.putLong(seqNum);
        buf.putLong(timestamp.toEpochMilli());
        buf.putInt(payloadLength);
        // After flip the limit is 32 and the position 0, so writing the buffer out sends exactly
        // the header.
        buf.flip();
        return buf;
    }
}
