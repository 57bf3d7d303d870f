package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.iot.greengrass.streammanager.common.Permission;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntryHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Static helpers only; no instances are created.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class LogSegmentFactory {
    static final int MAX_EXTRA_SEGMENTS = 1;
    // Free list, grouped by max segment size.
    static final Map<Integer, List<ByteBuffer>> BYTE_BUFFER_FREE_LIST = new HashMap<>();
    // Refills the free list in the background
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Lombok generates the constructor, getters, equals, hashCode and toString from the two final
     * fields.
     */
    @Data
    static class LogSegmentData {
        private final long totalBytes;
        private final List<LogSegment> segments;
    }

    /**
     * Open or create a new LogSegment based on Persistence type.
     * The new LogSegment is created with the baseSeqNum.
     *
     * @param config          log store configuration
     * @param baseSeqNum      base sequence number for the new LogSegment
     * @param telemetryManager manager for telemetry and metrics
     *
     * @throws StoreException if any filesystem error is thrown
     */
    static LogSegment openOrCreateSegmentForSequence(
            final MessageStreamLogConfig config,
            final long baseSeqNum,
            final TelemetryManager telemetryManager) throws StoreException {
        if (Persistence.File.equals(config.getPersistence())) {
            // Log segments names are based on the seqNum and not on their order in the list.
            final String name = String.format("%019d", baseSeqNum) + ".log";
            final Path newSegmentPath = Paths.get(config.getRootDir().toString(), config.getName(), name);
            return FileLogSegment.openOrCreate(newSegmentPath, config.isFlushOnWrite(),
                    config.isEnableLostAndFoundFiles(), telemetryManager);
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            // The int size is also the free-list key, so buffers are reused only between segments
            // of the same size.
            final ByteBuffer bb = getByteBuffer((int) config.getMaxSegmentBytes());
            return new MemoryLogSegment(config.getName(), baseSeqNum, bb);
        } else {
            throw new UnsupportedOperationException(
                    "Unhandled persistence type when creating "
                            + "new LogSegment");
        }
    }

    /**
     * Find, open and return all the existing LogSegments based on Persistence type.
     *
     * @param config log store configuration
     *
     * @return an object containing a list of all the existing LogSegments, and the total size of
     *         data contained in these LogSegments.
     * @throws StoreException if any filesystem error is thrown
     */
    static LogSegmentData openOrSetupSegments(final MessageStreamLogConfig config,
                                              final TelemetryManager telemetryManager) throws StoreException {
        if (Persistence.File.equals(config.getPersistence())) {
            // create the stream log directory if it doesn't exist
            final java.io.File dir = config.getRootDir().resolve(config.getName()).toFile();
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new StoreException("fail to create the stream log directory");
            }
            try {
                Permission.conditionalSetPosixPermissions(dir.toPath(),
                        Permission.OWNER_READ_WRITE_EXEC);
            } catch (final IOException e) {
                throw new StoreException("fail to update the permission of the stream log directory", e);
            }

            // Log segment files have a common suffix of "log".
            final List<LogSegment> segments = new ArrayList<>();
            // listFiles returns null on an I/O error; this is handled the same as an empty
            // directory.
            final java.io.File[] children = dir.listFiles();

            if (children == null || children.length == 0) {
                return new LogSegmentData(0, segments);
            }

            // Plain string sort; the zero-padded names make this ascending base sequence order.
            final List<String> segmentNames = Arrays.stream(children)
                    .map(java.io.File::getName)
                    .filter((n) -> n.endsWith(".log"))
                    .sorted()
                    .collect(Collectors.toList());


            long currentTotalBytes = 0;
            try {
                for (int i = 0; i < segmentNames.size(); i++) {
                    final String name = segmentNames.get(i);
                    final Path fullPath = Paths.get(config.getRootDir().toString(), config.getName(), name);
                    final FileLogSegment segment;

                    // The last log segment is opened in RW mode, the other segments are opened in read-only mode.
                    if (i == segmentNames.size() - 1) {
                        segment = FileLogSegment.openOrCreate(fullPath, config.isFlushOnWrite(),
                                config.isEnableLostAndFoundFiles(), telemetryManager);
                    } else {
                        // To be able to read the last sequence number in that segment, we need to know the base
                        // sequence number of the segment *after* the current segment (denoting the upper bound
                        // on the last sequence in the current segment).
                        final Path nextPath = Paths.get(config.getRootDir().toString(), config.getName(),
                                segmentNames.get(i + 1));
                        // The next segment's base sequence number bounds the last sequence number in
                        // this one.
                        final long nextSeqNum = Utils.extractBaseSeqNumFromPath(nextPath);
                        segment = FileLogSegment.openForRead(fullPath, nextSeqNum, config.isEnableLostAndFoundFiles(),
                                telemetryManager);
                    }
                    segments.add(segment);
                    currentTotalBytes += segment.getTotalBytes();
                }
            } catch (final StoreException e) {
                // The segments opened before the failing one are closed, so their files are not left open.
                segments.forEach(IOUtils::closeQuietly);
                throw e;
            }
            return new LogSegmentData(currentTotalBytes, segments);
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            // Memory segments do not survive a restart, so there is never anything to reopen.
            return new LogSegmentData(0, new ArrayList<>());
        } else {
            throw new UnsupportedOperationException(
                    "Unhandled persistence type when opening existing LogSegments");
        }
    }

    /**
     * @param config the log store configuration
     *
     * @return the length for the header in the LogSegment based on the persistence type
     */
    static long getHeaderLengthBytes(final MessageStreamLogConfig config) {
        if (Persistence.File.equals(config.getPersistence())) {
            return LogEntryHeader.SIZE_BYTES;
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            return MemoryLogSegment.HEADER_LENGTH_BYTES;
        } else {
            throw new UnsupportedOperationException(
                    "Unhandled persistence type when getting the header length in bytes");
        }
    }

    // Takes a buffer from the free list if available, otherwise allocates one; then refills the list in the background.
    private static ByteBuffer getByteBuffer(final int size) {
        ByteBuffer bb;

        synchronized (BYTE_BUFFER_FREE_LIST) {
            if (BYTE_BUFFER_FREE_LIST.containsKey(size) && !BYTE_BUFFER_FREE_LIST.get(size).isEmpty()) {
                final List<ByteBuffer> freeList = BYTE_BUFFER_FREE_LIST.get(size);
                // Takes from the end of the list, which avoids shifting the ArrayList.
                bb = freeList.remove(freeList.size() - 1);
            } else {
                bb = ByteBuffer.allocateDirect(size);
            }
        }
        // Submitted on every call. It adds a buffer only when the list for this size is empty, so
        // at most one spare buffer is kept per size.
        EXECUTOR.submit(() -> refillBufferFreeList(() -> ByteBuffer.allocateDirect(size),
                size));

        return bb;
    }

    static void recycleByteBuffer(final ByteBuffer bb) {
        // The returned buffer is kept only if no spare of that capacity is already held.
        refillBufferFreeList(() -> bb, bb.capacity());
    }

    private static void refillBufferFreeList(final Supplier<ByteBuffer> supplier, final int size) {
        synchronized (BYTE_BUFFER_FREE_LIST) {
            final List<ByteBuffer> freeList;
            if (BYTE_BUFFER_FREE_LIST.containsKey(size)) {
                freeList = BYTE_BUFFER_FREE_LIST.get(size);
            } else {
                freeList = new ArrayList<>();
                BYTE_BUFFER_FREE_LIST.put(size, freeList);
            }

            // Limits each size to a single spare buffer; extra buffers are not stored.
            if (freeList.size() < MAX_EXTRA_SEGMENTS) {
                final ByteBuffer bb = supplier.get();
                // Resets position and limit for reuse; the old contents are not zeroed.
                bb.clear();
                freeList.add(bb);
            }
        }
    }
}
