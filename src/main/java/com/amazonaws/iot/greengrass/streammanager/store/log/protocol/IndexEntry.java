/*
 * Encodes and decodes the fixed-size records of a segment's index, guarding each one with a
 * checksum over the big-endian bytes of its two fields so a torn or stale record is caught on
 * read. fromByteBuffer reads a record and checks it, and fillBuffer writes one with a fresh
 * checksum. The two must therefore keep the same field order: int, long, long.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.log.Utils;
import com.amazonaws.iot.greengrass.streammanager.utils.CRC;

import java.nio.ByteBuffer;

import lombok.Value;

/**
 * One 20-byte record of a segment's index, big-endian:
 * relSeqNum (int, the sequence number less the segment's base), byteOffset (long, where the
 * entry's header starts in the log file), crc (long, CRC32 of the two fields before it).
 */
@Value
public class IndexEntry {
    int relSeqNum;
    long byteOffset;

    /**
     * Reads a record from a buffer at position 0.
     *
     * @throws StoreDataCorruptedException if the record's checksum does not match, as for a torn
     *                                     or zero-filled record
     */
    public static IndexEntry fromByteBuffer(final ByteBuffer buf) throws StoreDataCorruptedException {
        // Relative gets advance the position, so the three reads take bytes 0 to 3, 4 to 11 and 12
        // to 19.
        final int relSeqNum = buf.getInt();
        final long byteOffset = buf.getLong();
        final long crc = buf.getLong();
        // The checksum is recomputed over the same byte forms that fillBuffer used, and a mismatch
        // throws instead of returning a record.
        if (!CRC.isValidPayloadChecksum(crc, Utils.intToBytes(relSeqNum), Utils.longToBytes(byteOffset))) {
            throw new StoreDataCorruptedException("index entry crc check failed");
        }
        return new IndexEntry(relSeqNum, byteOffset);
    }

    /**
     * Writes the record over the whole of a 20-byte heap buffer and flips it for writing out.
     */
    public ByteBuffer fillBuffer(final ByteBuffer buf) {
        // clear resets position and limit, so a reused buffer is overwritten from byte 0.
        buf.clear();
        buf.putInt(relSeqNum);
        buf.putLong(byteOffset);
        buf.putLong(CRC.calculateChecksum(Utils.intToBytes(relSeqNum), Utils.longToBytes(byteOffset)));
        // flip sets the limit to 20 and the position to 0, ready for a channel write.
        buf.flip();
        return buf;
    }
}
