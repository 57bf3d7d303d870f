/*
 * Static helpers: one parses a segment's base sequence number from its file name, and two turn
 * numbers into the big-endian bytes that index checksums are computed over.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Helpers for segment file names and big-endian byte forms of numbers.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Utils {
    /**
     * The base sequence number in a segment file's name, the number before the first dot:
     * 0000000000000000042.log, 0000000000000000042.index and the segment's lost-and-found files
     * all give 42.
     *
     * @throws NumberFormatException if the name does not start with a number
     */
    public static long extractBaseSeqNumFromPath(final Path path) {
        final String name = path.getFileName().toString();
        final int dot = name.indexOf('.');
        // A name without a dot is parsed whole, so 0000000000000000007 gives 7.
        return Long.parseLong(dot < 0 ? name : name.substring(0, dot));
    }

    public static byte[] longToBytes(final long value) {
        // ByteBuffer is big-endian by default, so 1 becomes seven zero bytes followed by 1.
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    public static byte[] intToBytes(final int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }
}
