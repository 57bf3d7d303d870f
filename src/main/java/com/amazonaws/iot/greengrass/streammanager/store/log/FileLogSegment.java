/*
 * Stores one segment of a stream as an append-only log file plus a checksummed index, and reads
 * messages back by sequence number. Every instance comes from open, which opens the log channel
 * and the index, builds a LogEntryReaderWriter, then runs recover to rebuild nextSeqNum,
 * totalBytes and lastMessageTime from disk before any append or read can run. append is
 * synchronized and writes the log entry first and the index entry second, moving the volatile
 * counters on only after the log write succeeds. read takes no lock and works from one snapshot of
 * nextSeqNum. close or delete releases both files, and nothing may be called on the segment
 * afterwards.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.common.TelemetryMetric;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.common.Permission;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.IndexEntry;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntry;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntryHeader;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntryReaderWriter;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A segment kept on disk as two files in the stream's folder, named after the base sequence number:
 * %019d.log holds the entries (a 32-byte {@link LogEntryHeader} then the payload) from offset 0,
 * and %019d.index one 20-byte {@link IndexEntry} per entry. On open, a torn or corrupt tail of the
 * log is cut, and first copied to %019d.log.(epoch ms).lostandfound when lost-and-found files are
 * enabled; the index is mended to match.
 */
final class FileLogSegment implements LogSegment {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String LOST_AND_FOUND_SUFFIX = ".lostandfound";
    /**
     * Telemetry metric name; recover adds the count of cut bytes to it as a sum.
     */
    private static final String CORRUPTED_BYTES_METRIC = "LogSegmentCorruptedBytes";

    private final Path path;
    private final String streamName;
    private final long baseSeqNum;
    private final LogEntryReaderWriter logReaderWriter;
    /**
     * Holds one entry per message, except where an index append failed during append.
     */
    private final Index index;
    // A segment opened for read only takes no appends.
    private final boolean readOnly;

    /**
     * The volatile fields are written under the append lock but read without it by read and the
     * getters.
     */
    private volatile long nextSeqNum;
    /**
     * Also the log-file offset where the next entry is written.
     */
    private volatile long totalBytes;
    /**
     * Stays EPOCH until recover or append meets an entry.
     */
    private volatile Instant lastMessageTime = Instant.EPOCH;

    private FileLogSegment(final Path path, final long baseSeqNum, final LogEntryReaderWriter logReaderWriter,
                           final Index index, final boolean readOnly) {
        this.path = path;
        // The segment sits in rootDir/streamName.
        this.streamName = path.getParent().getFileName().toString();
        this.baseSeqNum = baseSeqNum;
        this.logReaderWriter = logReaderWriter;
        this.index = index;
        this.readOnly = readOnly;
    }

    /**
     * Opens the segment at segmentPath for appends, creating it if it does not exist.
     */
    static FileLogSegment openOrCreate(final Path segmentPath, final boolean flushOnWrite,
                                       final boolean enableLostAndFoundFiles,
                                       @Nullable final TelemetryManager telemetryManager) throws StoreException {
        // A null readOnlyNextSeqNum marks the segment as writable.
        return open(segmentPath, flushOnWrite, null, enableLostAndFoundFiles, telemetryManager,
                StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    /**
     * Opens an existing segment for reads only. Its messages end before nextSeqNum, the base of
     * the segment after it.
     */
    static FileLogSegment openForRead(final Path segmentPath, final long nextSeqNum,
                                      final boolean enableLostAndFoundFiles,
                                      @Nullable final TelemetryManager telemetryManager) throws StoreException {
        // WRITE lets the open cut a corrupt tail.
        return open(segmentPath, false, nextSeqNum, enableLostAndFoundFiles, telemetryManager,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    /**
     * Each failure releases what is already open: if the index cannot be opened, the log channel
     * is closed before the IOException is rethrown as StoreIOException, and if recover fails, the
     * whole segment is closed. A failed open therefore leaves no file handle behind.
     */
    private static FileLogSegment open(final Path segmentPath, final boolean flushOnWrite,
                                       @Nullable final Long readOnlyNextSeqNum, final boolean enableLostAndFoundFiles,
                                       @Nullable final TelemetryManager telemetryManager,
                                       final OpenOption... options) throws StoreException {
        // Parsed from the file name before any file is touched, so a malformed name throws
        // NumberFormatException with nothing to close.
        final long baseSeqNum = Utils.extractBaseSeqNumFromPath(segmentPath);
        FileChannelCache logChannel = null;
        final Index index;
        try {
            logChannel = FileChannelCache.open(segmentPath, options);
            Permission.conditionalSetPosixPermissions(segmentPath, Permission.OWNER_READ_WRITE);
            // The index name uses the same 19-digit zero-padded base: base 42 gives
            // 0000000000000000042 followed by the index suffix.
            index = Index.openOrCreate(segmentPath.resolveSibling(
                    String.format("%019d", baseSeqNum) + Index.INDEX_FILE_SUFFIX));
        } catch (IOException e) {
            if (logChannel != null) {
                logChannel.close();
            }
            throw new StoreIOException(e);
        }
        final FileLogSegment segment = new FileLogSegment(segmentPath, baseSeqNum,
                new LogEntryReaderWriter(logChannel, flushOnWrite), index, readOnlyNextSeqNum != null);
        try {
            segment.recover(readOnlyNextSeqNum, enableLostAndFoundFiles, telemetryManager);
        } catch (StoreException e) {
            segment.close();
            throw e;
        }
        return segment;
    }

    /**
     * Finds the valid entries, mends the index to them and cuts whatever follows the last one.
     */
    private void recover(@Nullable final Long readOnlyNextSeqNum, final boolean enableLostAndFoundFiles,
                         @Nullable final TelemetryManager telemetryManager) throws StoreException {
        Index.repairAndGetLastIndex(index);
        // Without flushOnWrite the index may be ahead of the log after a power loss: keep the
        // index up to its newest entry that points at a readable log entry.
        int k = index.getEntryCountLowerBound() - 1;
        Optional<IndexEntry> lastGoodEntry = Optional.empty();
        // Walks backwards from the last index slot. An entry counts as good only if its checksum
        // passes and a read at its byte offset yields an entry with no error; a corrupt or empty
        // slot sends the walk to the one before it.
        while (k >= 0 && !lastGoodEntry.isPresent()) {
            try {
                lastGoodEntry = index.getIndexEntryAtPosition(k).filter(e -> {
                    final LogEntryReaderWriter.ReadLogEntriesResult r = logReaderWriter.read(e.getByteOffset());
                    return r.getLastError() == null && !r.getLogEntries().isEmpty();
                });
            } catch (StoreDataCorruptedException e) {
                LOGGER.warn("Corrupt index entry {} in segment {}", k, path, e);
            }
            if (!lastGoodEntry.isPresent()) {
                k--;
            }
        }
        // Keeps entries 0 to k, and when none was good k is -1, which empties the index. For
        // example, with 10 entries where 8 and 9 point past the log's end, k stops at 7 and
        // truncate(8) keeps 8 entries.
        index.truncate(k + 1);

        // Scan the log from the last good indexed entry on, indexing the entries the index lacks.
        final int lastIndexedRelSeqNum = lastGoodEntry.map(IndexEntry::getRelSeqNum).orElse(-1);
        int entryCount = lastGoodEntry.map(IndexEntry::getRelSeqNum).orElse(0);
        long validEnd = lastGoodEntry.map(IndexEntry::getByteOffset).orElse(0L);
        while (true) {
            final LogEntryReaderWriter.ReadLogEntriesResult result = logReaderWriter.read(validEnd);
            if (result.getLastError() != null) {
                LOGGER.warn("Invalid log entry at offset {} of segment {}", validEnd, path, result.getLastError());
                break;
            }
            if (result.getLogEntries().isEmpty()) {
                break;
            }
            final LogEntry entry = result.getLogEntries().get(0);
            // For example, with a last good relSeqNum of 7 at offset 700, the first pass reads
            // entry 7 at 700 without indexing it, and entries 8 onward are indexed at their own
            // offsets.
            if (entryCount > lastIndexedRelSeqNum) {
                index.appendIndexEntry(new IndexEntry(entryCount, validEnd));
            }
            lastMessageTime = entry.getHeader().getTimestamp();
            // When the loop ends, validEnd is the byte just after the last readable entry, which
            // is where the file is cut.
            validEnd += entry.getLogEntrySize();
            entryCount++;
        }

        final long size = logReaderWriter.size();
        if (validEnd < size) {
            LOGGER.warn("Cutting {} bytes of torn or corrupt data at the end of segment {}", size - validEnd, path);
            // The tail is copied out first (when enabled) and reported to telemetry, and only then
            // truncated, so the copy can still read the bytes.
            if (enableLostAndFoundFiles) {
                copyToLostAndFound(validEnd, size - validEnd);
            }
            if (telemetryManager != null) {
                telemetryManager.scheduleTelemetry(new TelemetryMetric(CORRUPTED_BYTES_METRIC, size - validEnd,
                        "Bytes"), TelemetryManager.AggregationType.SUM);
            }
            logReaderWriter.truncate(validEnd);
        }

        totalBytes = validEnd;
        // The base plus the count of entries found: base 100 with 25 entries gives 125.
        nextSeqNum = baseSeqNum + entryCount;
        // A read-only segment takes the next segment's base as its end even when the scan
        // disagrees, which keeps sequence numbers contiguous across segments; the mismatch is only
        // logged.
        if (readOnlyNextSeqNum != null) {
            if (readOnlyNextSeqNum != nextSeqNum) {
                LOGGER.warn("Segment {} holds messages up to {} but the next segment starts at {}",
                        path, nextSeqNum, readOnlyNextSeqNum);
            }
            nextSeqNum = readOnlyNextSeqNum;
        }
    }

    /**
     * CREATE_NEW fails if a file of that name already exists. Any failure is logged rather than
     * thrown, so recover goes on to cut the tail whether or not the copy was made.
     */
    private void copyToLostAndFound(final long from, final long length) {
        final Path lostAndFound = path.resolveSibling(
                path.getFileName() + "." + Time.currentInstant().toEpochMilli() + LOST_AND_FOUND_SUFFIX);
        try (FileChannel out = FileChannel.open(lostAndFound, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            logReaderWriter.transferTo(out, from, length);
            Permission.conditionalSetPosixPermissions(lostAndFound, Permission.OWNER_READ_WRITE);
            LOGGER.warn("Copied the cut data of segment {} to {}", path, lostAndFound);
        } catch (IOException | StoreException e) {
            LOGGER.error("Unable to copy the cut data of segment {} to {}", path, lostAndFound, e);
        }
    }

    @Override
    public synchronized long append(final byte[] data) throws StoreException {
        if (readOnly) {
            throw new StoreException("the log segment is open for read only");
        }
        final long seqNum = nextSeqNum;
        final long position = totalBytes;
        final LogEntryHeader header = LogEntryHeader.forPayload(seqNum, Time.currentInstant(), data);
        final int written;
        try {
            written = logReaderWriter.write(new LogEntry(header, data));
        } catch (StoreException e) {
            // Drop a partial entry so the next append starts where this one did.
            try {
                logReaderWriter.truncate(position);
            } catch (StoreException te) {
                LOGGER.warn("Unable to cut a partial entry from segment {}", path, te);
            }
            throw e;
        }
        try {
            // The relative number is the distance from the base, cast to int: seqNum 1042 in a
            // segment based at 1000 is indexed as 42 at the entry's start offset.
            index.appendIndexEntry(new IndexEntry((int) (seqNum - baseSeqNum), position));
        } catch (StoreException e) {
            // The entry is in the log; a read finds it from an earlier index entry.
            LOGGER.warn("Unable to index sequence number {} of segment {}", seqNum, path, e);
        }
        totalBytes = position + written;
        lastMessageTime = header.getTimestamp();
        // nextSeqNum moves last, so a read that sees the new number also finds the entry already
        // in the log.
        nextSeqNum = seqNum + 1;
        return seqNum;
    }

    @Override
    public ReadMessagesResult read(final long desiredSeqNum, final int n, @Nullable final Integer maxMessageSizeBytes) {
        // Read once, so an append in progress is not seen.
        final long next = nextSeqNum;
        // With base 100 and next 125, sequence numbers 100 to 124 are valid and 125 is out of
        // bounds.
        if (desiredSeqNum < baseSeqNum || desiredSeqNum >= next) {
            return ReadMessagesResult.builder()
                    .lastError(new InvalidStreamPositionException("the seqNum is out of bounds"))
                    .build();
        }
        final List<Message> messages = new ArrayList<>();
        try {
            long position = 0;
            long seqNum = baseSeqNum;
            if (!index.isEmpty()) {
                final IndexEntry entry = index.lookup(desiredSeqNum);
                position = entry.getByteOffset();
                seqNum = baseSeqNum + entry.getRelSeqNum();
            }
            // Skip from the indexed entry to the one wanted, header by header. Offsets fit in an
            // int: LogStore keeps segment sizes within int range.
            final ByteBuffer headerBuf = ByteBuffer.allocate(LogEntryHeader.SIZE_BYTES);
            for (; seqNum < desiredSeqNum; seqNum++) {
                position += LogEntryHeader.SIZE_BYTES
                        + logReaderWriter.readLogHeader(headerBuf, (int) position).getPayloadLength();
            }
            final LogEntryReaderWriter.ReadLogEntriesResult result = logReaderWriter.read(position,
                    (int) Math.min(n, next - desiredSeqNum), maxMessageSizeBytes);
            for (LogEntry entry : result.getLogEntries()) {
                // Sequence numbers continue from where the skip loop stopped, and the timestamp is
                // given in epoch milliseconds.
                messages.add(new Message(streamName, seqNum++, entry.getHeader().getTimestamp().toEpochMilli(),
                        entry.getPayload()));
            }
            return ReadMessagesResult.builder().messages(messages).lastError(result.getLastError()).build();
        } catch (StoreException e) {
            // Messages collected before the failure are returned together with it.
            return ReadMessagesResult.builder().messages(messages).lastError(e).build();
        }
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getBaseSeqNum() {
        return baseSeqNum;
    }

    @Override
    public long getNextSeqNum() {
        return nextSeqNum;
    }

    @Override
    public Instant getLastMessageTime() {
        return lastMessageTime;
    }

    @Override
    public boolean deleteImmediately() {
        // A reader may still hold the segment; the DeletionTaskManager deletes it later.
        return false;
    }

    @Override
    public boolean delete() throws StoreIOException {
        logReaderWriter.close();
        final boolean indexDeleted = index.delete();
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
        return indexDeleted;
    }

    @Override
    public void close() {
        logReaderWriter.close();
        try {
            index.close();
        } catch (IOException e) {
            LOGGER.warn("Unable to close the index of segment {}", path, e);
        }
    }
}
