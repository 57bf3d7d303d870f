/*
 * Computes CRC32 checksums over several byte arrays fed into one CRC32 in order, and compares a
 * stored value with a freshly computed one.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import java.util.zip.CRC32;

/**
 * CRC32 checksums over one or more byte arrays taken in order, as the store writes them beside
 * log entries and index entries.
 */
public final class CRC {
    private CRC() { }

    /**
     * Computes the CRC32 of the parts, in order, as if they were one array.
     *
     * @param parts byte arrays to cover
     * @return the CRC32 value (0 to 2^32 - 1)
     */
    public static long calculateChecksum(final byte[]... parts) {
        // A new CRC32 per call, so no state is shared between calls or threads. Order matters, but
        // splitting one array into pieces at any point gives the same value as the whole array.
        final CRC32 crc32 = new CRC32();
        for (byte[] part : parts) {
            crc32.update(part);
        }
        return crc32.getValue();
    }

    /**
     * Checks a stored checksum against the parts it should cover.
     *
     * @param crc   the stored checksum
     * @param parts byte arrays the checksum covers, in the order they were summed
     * @return true if the checksum matches
     */
    public static boolean isValidPayloadChecksum(final long crc, final byte[]... parts) {
        // Both sides are longs in 0 to 2^32 - 1, so a stored value read back as a long compares
        // directly.
        return calculateChecksum(parts) == crc;
    }
}
