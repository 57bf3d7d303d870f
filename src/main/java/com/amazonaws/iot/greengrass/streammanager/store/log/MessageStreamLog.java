package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamClosedException;
import com.amazonaws.iot.greengrass.streammanager.utils.Asserts;
import com.amazonaws.iot.greengrass.streammanager.utils.LockScope;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an append-only message log split into segments with contiguous sequence numbers.
 * oldestSeqNum is the first segment's base and nextSeqNum is the last segment's next number.
 */
final class MessageStreamLog implements Closeable {
    private static final String DELETE_MESSAGES_DUE_TO_TTL_EXPIRATION = " because the TTL expired for the message";
    private static final String DELETE_MESSAGES_DUE_TO_FULL_LOGS = " because the stream was full";

    private static final Logger LOGGER = LogManager.getLogger();

    // object locked with synchronized() to ensure append is sequential. i.e. seq nums are assigned without a gap
    // this lock is acquired before modifications to segments are performed.
    private final Object appendLock = new Object();

    private MessageStreamLogConfig config;
    // concurrent updates are ok
    private final AtomicLong currentTotalBytes;

    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    // replaced with a new list when the oldest segment is removed
    private List<LogSegment> segments;
    private final DeletionTaskManager deletionTaskManager;
    private final TelemetryManager telemetryManager;
    private final long headerSize;

    private volatile boolean isClosed;
    // all modifications must acquire appendLock.
    private volatile long oldestSeqNum;

    // all modifications must acquire appendLock.
    private volatile long nextSeqNum;

    MessageStreamLog(final MessageStreamLogConfig config, final List<LogSegment> segments,
                     final DeletionTaskManager deletionTaskManager,
                     final TelemetryManager telemetryManager, final long currentTotalBytes,
                     final long oldestSeqNum, final long nextSeqNum, final long headerSize) {
        this.config = config;
        this.segments = segments;
        this.currentTotalBytes = new AtomicLong(currentTotalBytes);
        this.oldestSeqNum = oldestSeqNum;
        this.nextSeqNum = nextSeqNum;
        this.isClosed = false;
        this.deletionTaskManager = deletionTaskManager;
        this.telemetryManager = telemetryManager;
        this.headerSize = headerSize;
        // Failures while trimming at open are only logged, so the stream still opens, possibly
        // over its limit. With RejectNewData an oversized stream lands here as a
        // BadRequestException.
        try {
            // When we first init the log, trim the oldest data if the stream is already over its size limit
            handleFullLogs(0L, config);
        } catch (BadRequestException e) {
            LOGGER.warn("Unexpected error when handling full logs", e);
        } catch (StoreException e) {
            LOGGER.warn("Unable to delete old segments safely to make space", e);
        }

        handleTtl();
    }

    void handleTtl() {
        if (config.getTtl() != null) {
            // Remove any segments that are stale
            handleExpiredLogSegments(config);
        }
    }

    /**
     * Open the existing log if one exists with the same name in Storage,
     * or create a new log.
     *
     * @param config log config.
     * @return The opened existing MessageStreamLog object in Storage, or a new MessageStreamLog object.
     */
    static MessageStreamLog openOrCreate(final MessageStreamLogConfig config,
                                         final DeletionTaskManager deletionTaskManager,
                                         final TelemetryManager telemetryManager) throws StoreException {
        long headerSize = LogSegmentFactory.getHeaderLengthBytes(config);
        final LogSegmentFactory.LogSegmentData segmentData =
                LogSegmentFactory.openOrSetupSegments(config, telemetryManager);
        final List<LogSegment> segments = segmentData.getSegments();

        // With no segments on disk, numbering starts at 0 and the stream is empty.
        if (segments.isEmpty()) {
            return new MessageStreamLog(config, segments, deletionTaskManager, telemetryManager, 0L, 0L, 0L,
                    headerSize);
        }
        final long oldestSeqNum = segments.get(0).getBaseSeqNum();
        // The next sequence number continues from the newest segment found on disk.
        final long nextSeqNum = segments.get(segments.size() - 1).getNextSeqNum();
        return new MessageStreamLog(
                config, segments, deletionTaskManager, telemetryManager, segmentData.getTotalBytes(), oldestSeqNum,
                nextSeqNum, headerSize);
    }

    private void handleExpiredLogSegments(final MessageStreamLogConfig config) {
        synchronized (appendLock) {
            Instant timestamp = Time.currentInstant();
            try {
                // A segment is dropped only once its newest message is past the TTL. With a 60s
                // TTL and a last message at time t, it goes once now is after t+60s.
                while (!segments.isEmpty()
                        && segments.get(0).getLastMessageTime()
                        .plusMillis(config.getTtl().toMillis()).isBefore(timestamp)
                        // Don't remove the only segment when it is already empty
                        && !(segments.size() == 1 && segments.get(0).getTotalBytes() == 0)) {
                    try {
                        deleteOrResetFirstSegment(DELETE_MESSAGES_DUE_TO_TTL_EXPIRATION);
                    } catch (StoreException se) {
                        LOGGER.warn("Unable to clear expired log segment", se);
                        // The loop stops on the first failure so it does not keep retrying the
                        // same segment.
                        break;
                    }
                }
            } catch (ArithmeticException e) {
                LOGGER.error("exception while trying to delete expired segments", e);
            }
        }
    }

    /**
     * Appends data to the log, which is broken into one or more segments on disk.
     *
     * @param data Data to be appended to the stream.
     * @return sequence number of the appended message.
     * @throws StoreException If a IO error occurs.
     */
    long append(final byte[] data) throws StoreException, BadRequestException {
        // This is read once so that a concurrent update() cannot change the limits partway through
        // this append.
        final MessageStreamLogConfig config = this.config;
        if (data.length > config.getMaxMessageSizeBytes()) {
            throw new BadRequestException(
                    String.format("the data size exceeds the individual message limit which is %d bytes",
                            config.getMaxMessageSizeBytes()));
        }

        // Check that this segment can actually fit, were it to be on its own segment
        if (data.length + headerSize > config.getMaxSegmentBytes()) {
            throw new BadRequestException(String.format(
                    "the data and header size exceeds the segment limit which is %d bytes, where the header is %d bytes",
                    config.getMaxSegmentBytes(), headerSize));
        }

        // The appendLock keeps appends sequential
        synchronized (appendLock) {
            // The read lock keeps the stream from being closed during the append
            try (LockScope ls = LockScope.lock(lock.readLock())) {
                // The read lock is held, so close() cannot set this flag while the append runs.
                if (isClosed) {
                    throw new StreamClosedException("the message stream is closed");
                }

                // Trimming runs before the newest segment is picked, because it can replace the
                // last segment.
                handleFullLogs(data.length, config);
                LogSegment newestSegment;
                if (segments.isEmpty()) {
                    // If we got here, it means we're trying to append to an empty log, so we need to start fresh
                    newestSegment = addNewSegment(nextSeqNum, config);
                } else {
                    newestSegment = segments.get(segments.size() - 1);
                    // Check if we would overflow the relSeqNum field of the IndexEntry, if so create a new one
                    boolean relSeqNumOverflowInt = newestSegment.getNextSeqNum() - newestSegment.getBaseSeqNum()
                            > Integer.MAX_VALUE;
                    // Also check to see if we should create a new segment to fit this data
                    boolean segmentExceedsLimit = newestSegment.getTotalBytes()
                            > config.getMaxSegmentBytes() - data.length - headerSize;
                    if (relSeqNumOverflowInt || segmentExceedsLimit) {
                        newestSegment = addNewSegment(newestSegment.getNextSeqNum(), config);
                    }
                }
                // The size is taken before the append so that only the growth, including any
                // per-record overhead, is added to the stream total.
                long newestSegmentTotalBytes = newestSegment.getTotalBytes();

                final long seqNum = newestSegment.append(data);
                currentTotalBytes.accumulateAndGet(newestSegment.getTotalBytes() - newestSegmentTotalBytes,
                        Long::sum);
                // This is only advanced after the segment write succeeds, so a failed append uses
                // up no sequence number.
                nextSeqNum = seqNum + 1;
                return seqNum;

            }
        }
    }

    private void handleFullLogs(final long newDataLength, final MessageStreamLogConfig config)
            throws BadRequestException, StoreException {
        long realMaxBytes = config.getMaxStreamBytes();
        if (newDataLength > 0) {
            // The incoming message and one header must fit under the stream limit. For example,
            // with a 1000-byte limit, 100 bytes of data and a 20-byte header, old segments are
            // dropped until the total is at most 880. At construction the length is 0, so only the
            // plain limit applies.
            realMaxBytes = realMaxBytes - newDataLength - headerSize;
        }
        while (currentTotalBytes.get() > realMaxBytes && !segments.isEmpty()) {
            if (config.getStrategyOnFull() == StrategyOnFull.OverwriteOldestData) {
                // Delete the oldest log segment
                deleteOrResetFirstSegment(DELETE_MESSAGES_DUE_TO_FULL_LOGS);
            } else if (config.getStrategyOnFull() == StrategyOnFull.RejectNewData) {
                throw new BadRequestException("Not enough space in the stream and StrategyOnFull is set to "
                        + "RejectNewData");
            } else {
                // Should never get here
                throw new BadRequestException("Unknown strategyOnFull");
            }
        }
    }

    private void deleteOrResetFirstSegment(String reason) throws StoreException {
        // Lock all appends so that we can create a new segment if needed
        synchronized (appendLock) {
            if (segments.isEmpty()) {
                return;
            }
            // Before dropping the only segment, an empty one starting at nextSeqNum is added. The
            // list then stays non-empty and the next append continues the numbering without a gap.
            if (segments.size() == 1) {
                // If we're clearing the last segment
                addNewSegment(nextSeqNum, config);
                LOGGER.debug("Created an empty segment with base {} before deleting the last segment", nextSeqNum);
            }
            LogSegment segmentToRemove = segments.get(0);
            // The list is replaced rather than edited, so a reader holding the old reference still
            // sees every segment it indexed into.
            segments = new ArrayList<>(segments.subList(1, segments.size()));
            // The removed segment's next sequence number is the base of the segment that now comes
            // first.
            oldestSeqNum = segmentToRemove.getNextSeqNum();
            currentTotalBytes.accumulateAndGet(segmentToRemove.getTotalBytes(), (a, b) -> a - b);
            // Listeners are told the new oldest sequence number, below which messages are gone.
            deletionTaskManager.scheduleNotifyDeleteMessagesEventsRightNow(oldestSeqNum, getStreamName(), reason);
            LOGGER.info("Deleting segment with base sequence number: {}", segmentToRemove.getBaseSeqNum());
            // A segment is either deleted now, with failures only logged, or handed to the
            // deletion manager to delete later.
            if (segmentToRemove.deleteImmediately()) {
                try {
                    segmentToRemove.delete();
                } catch (StoreIOException e) {
                    // The segment is removed from tracked segments even if deleting it fails
                    LOGGER.error("Error while deleting log segment", e);
                }
            } else {
                deletionTaskManager.scheduleDeletion(segmentToRemove::delete, segmentToRemove.getBaseSeqNum(),
                        getStreamName());
            }
        }
    }

    ReadMessagesResult read(long desiredSeqNum, int n, @Nullable Integer maxMessageSizeBytes) {
        try (LockScope ls = LockScope.lock(lock.readLock())) {
            if (isClosed) {
                return ReadMessagesResult.builder()
                        .lastError(new StreamClosedException("the message stream is closed")).build();
            }
            if (segments.isEmpty()) {
                return ReadMessagesResult.builder()
                        .lastError(new StoreException("there is no data available for read in the stream")).build();
            }

            // A single reference is used for the whole read, so a concurrent removal of the oldest
            // segment does not shift the indexes.
            List<LogSegment> segmentsCopy = segments;
            // The valid range is the oldest sequence number inclusive to nextSeqNum exclusive. It is
            // the base of the reference's first segment, which a removal (under the append lock
            // only) may not yet have copied to oldestSeqNum.
            final long oldestInCopy = segmentsCopy.get(0).getBaseSeqNum();
            if (desiredSeqNum < oldestInCopy || desiredSeqNum >= nextSeqNum) {
                return ReadMessagesResult.builder()
                        .lastError(new InvalidStreamPositionException(String.format(
                                "the sequence number is out of bounds: %d. Bounds are from %d to %d.",
                                desiredSeqNum, oldestInCopy, nextSeqNum)
                        )).build();
            }

            ReadMessagesResult result = new ReadMessagesResult();
            int segmentIndex = findLogSegment(desiredSeqNum, segmentsCopy);
            while (n > 0 && segmentIndex < segmentsCopy.size()
                    && (maxMessageSizeBytes == null || maxMessageSizeBytes > 0)) {
                LogSegment segment = segmentsCopy.get(segmentIndex);
                ReadMessagesResult partialResult = segment.read(desiredSeqNum, n, maxMessageSizeBytes);

                result.getMessages().addAll(partialResult.getMessages());
                if (partialResult.getLastError() != null) {
                    result.setLastError(partialResult.getLastError());
                    break;
                }
                // Segments are contiguous, so the next read starts at the next segment's base.
                desiredSeqNum = segment.getNextSeqNum();
                n -= partialResult.getMessages().size();

                // Find new segment
                segmentIndex++;

                // Modify maxMessageSizeBytes to reflect the number of bytes we have left after the read
                if (maxMessageSizeBytes != null) {
                    // For example, with a budget of 1000 where this segment returned 600 payload
                    // bytes, 400 bytes remain for the next segment.
                    int messageSizeBytes = partialResult.getMessages().stream()
                            .map(m -> m.getPayload().length).reduce(0, Integer::sum);
                    maxMessageSizeBytes -= messageSizeBytes;
                }
            }
            return result;
        }
    }

    /**
     * Closes any file handles and deletes all data of the stream from the disk.
     */
    void delete() throws IOException {
        // Can't delete while processing reads/writes
        try (LockScope ls = LockScope.lock(lock.writeLock())) {
            // File handles are closed before the directory is removed. The write lock guarantees
            // no read or append is in progress.
            closeInternal();
            FileUtils.deleteDirectory(config.getRootDir().resolve(config.getName()).toFile());
        }
    }

    /**
     * Closes any file handles.
     */
    @Override
    public void close() {
        // Can't close while acquiring read locks. Block anything from happening after being closed
        try (LockScope ls = LockScope.lock(lock.writeLock())) {
            closeInternal();
        }
    }

    /**
     * Name, persistence and root directory are fixed for the life of the stream. Other limits take
     * effect on the next append or TTL pass, and existing data is not trimmed here.
     */
    public void update(final MessageStreamLogConfig newConfig) {
        Asserts.assertThis(config.getName().equals(newConfig.getName()), "Updating for the same stream");
        Asserts.assertThis(config.getPersistence().equals(newConfig.getPersistence()),
                "Persistence should not be changed");
        Asserts.assertThis(config.getRootDir().equals(newConfig.getRootDir()),
                "We don't support changing root dir without restart");
        config = newConfig;
    }

    String getStreamName() {
        return config.getName();
    }

    long getOldestSeqNum() {
        return oldestSeqNum;
    }

    long getNextSeqNum() {
        return nextSeqNum;
    }

    // The newest sequence number at the time when the method is called.
    long getNewestSequenceNumber() {
        // This may increase as messages can be added through concurrent calls to append
        return nextSeqNum - 1;
    }

    long getCurrentTotalBytes() {
        return currentTotalBytes.get();
    }

    List<LogSegment> getSegments() {
        return segments;
    }

    MessageStreamLogConfig getConfig() {
        return config;
    }

    boolean isClosed() {
        return isClosed;
    }

    /**
     * This is a binary search over segments sorted by base sequence number. When no segment
     * contains seqNum it returns end, the last segment ending at or before seqNum, or -1.
     */
    private int findLogSegment(final long seqNum, final List<LogSegment> segments) {
        int start = 0;
        int end = segments.size() - 1;
        while (start <= end) {
            int mid = start + (end - start) / 2;
            LogSegment segment = segments.get(mid);
            if (seqNum >= segment.getBaseSeqNum() && seqNum < segment.getNextSeqNum()) {
                return mid;
            } else if (seqNum >= segment.getNextSeqNum()) {
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        }
        return end;
    }

    private LogSegment addNewSegment(long nextSeqNum, MessageStreamLogConfig config) throws StoreException {
        final LogSegment newSegment =
                LogSegmentFactory.openOrCreateSegmentForSequence(config, nextSeqNum, telemetryManager);
        segments.add(newSegment);
        return newSegment;
    }

    private void closeInternal() {
        // The flag is set first. Each segment's close error is logged and the remaining segments
        // are still closed.
        isClosed = true;
        for (LogSegment s : segments) {
            try {
                s.close();
            } catch (IOException e) {
                LOGGER.warn("experienced error when closing the file channel {}", s.getBaseSeqNum(), e);
            }
        }
    }
}
