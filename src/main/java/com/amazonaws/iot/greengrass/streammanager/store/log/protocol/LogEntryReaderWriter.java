/*
 * Reads and appends log entries, each made of a fixed-size header followed by its payload. A batch
 * read walks forward entry by entry and checks each payload's CRC. It stops at the requested
 * count, at the end of the file, at a byte budget, or at the first StoreException, and returns the
 * entries gathered so far together with that error. Writes send the header and payload together at
 * a tracked offset that starts at the file's size, and force them to disk only when built with
 * forceWrite.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.log.Utils;
import com.amazonaws.iot.greengrass.streammanager.utils.CRC;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogEntryReaderWriter implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ChannelReaderWriter channelReaderWriter;
    private final ByteBuffer headerWriteBuf;
    private final boolean forceWrite;
    private long writePosition;

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReadLogEntriesResult {
        /**
         * Lets a batch read report partial progress plus the error that ended it instead of
         * throwing.
         */
        @Builder.Default
        private final List<LogEntry> logEntries = new ArrayList<>();
        @Builder.Default
        private StoreException lastError = null;
    }

    public LogEntryReaderWriter(FileChannelCache channelCache, boolean forceWrite) {
        channelReaderWriter = new ChannelReaderWriter(channelCache);
        writePosition = channelCache.size();
        // A log entry header occupies 32 bytes
        headerWriteBuf = ByteBuffer.allocate(LogEntryHeader.SIZE_BYTES);
        this.forceWrite = forceWrite;
    }

    public ReadLogEntriesResult read(long pos) {
        return read(pos, 1, null);
    }

    /**
     * The loop only checks that a whole header fits before the file's size. A payload cut short by
     * end of file surfaces as StoreIncompleteReadException in lastError. A null
     * maxMessageSizeBytes means no byte budget.
     */
    public ReadLogEntriesResult read(long pos, int n, @Nullable Integer maxMessageSizeBytes) {
        ReadLogEntriesResult result = new ReadLogEntriesResult();
        ByteBuffer headerReadBuf = ByteBuffer.allocate(LogEntryHeader.SIZE_BYTES);
        int totalMessageBytes = 0;
        for (int i = 0;
             i < n && pos + LogEntryHeader.SIZE_BYTES <= channelReaderWriter.size() &&
                     (maxMessageSizeBytes == null || totalMessageBytes < maxMessageSizeBytes); i++) {
            try {
                headerReadBuf.clear();
                channelReaderWriter.read(pos, headerReadBuf);
                LogEntryHeader header = LogEntryHeader.fromByteBuffer(headerReadBuf);
                int payloadLength = header.getPayloadLength();
                // The budget counts payload bytes only. With a budget of 100 and payloads of 60
                // then 50, the second check gives 60+50=110>100, so one entry is returned. A first
                // payload of 150 returns an empty list with no error.
                if (maxMessageSizeBytes != null && totalMessageBytes + payloadLength > maxMessageSizeBytes) {
                    break;
                }
                ByteBuffer buf = ByteBuffer.allocate(payloadLength);
                // The payload starts directly after the header bytes.
                channelReaderWriter.read(pos + headerReadBuf.array().length, buf);
                // The checksum covers the timestamp in epoch milliseconds, the payload length and
                // the payload bytes, so a damaged header or payload both fail here.
                if (!CRC.isValidPayloadChecksum(header.getCrc(), Utils.longToBytes(header.getTimestamp().toEpochMilli()), Utils.intToBytes(payloadLength), buf.array())) {
                    throw new StoreDataCorruptedException("crc check failed");
                }
                LogEntry entry = new LogEntry(header, buf.array());
                result.getLogEntries().add(entry);
                pos += entry.getLogEntrySize();
                totalMessageBytes += payloadLength;
            } catch (StoreException e) {
                result.setLastError(e);
                break;
            }
        }
        return result;
    }

    public int write(LogEntry entry) throws StoreException {
        ByteBuffer buf = entry.fillHeaderBuffer(headerWriteBuf);
        // Header and payload go in one call, so they land next to each other, and forcing, when
        // enabled, happens after both.
        int sz = channelReaderWriter.write(forceWrite, writePosition, buf, entry.getPayloadBuffer());
        writePosition += sz;
        return sz;
    }

    public long size() {
        return channelReaderWriter.size();
    }

    long getWritePosition() {
        return writePosition;
    }

    @Override
    public void close() {
        channelReaderWriter.close();
    }

    /**
     * Reads as many bytes as buf's backing array holds at pos, so buf should be sized for one
     * header.
     */
    public LogEntryHeader readLogHeader(ByteBuffer buf, int pos) throws StoreException {
        channelReaderWriter.read(pos, buf);
        return LogEntryHeader.fromByteBuffer(buf);
    }

    public void truncate(long size) throws StoreException {
        channelReaderWriter.truncate(size);
        // Resets the append offset so the next entry starts at the truncated end.
        writePosition = size;
    }

    public void transferTo(FileChannel outFileChannel, long indexToCopyFrom, long length) throws StoreException {
        channelReaderWriter.transferTo(outFileChannel, indexToCopyFrom, length);
    }
}
