package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.iot.greengrass.streammanager.common.Permission;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;

import java.io.File;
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

import lombok.Data;

/**
 * Builds log segments for a stream according to its persistence type. Memory segments draw their
 * storage from a pool of direct buffers keyed by capacity.
 */
final class LogSegmentFactory {

    /**
     * Pooled free buffers keyed by capacity in bytes. Guard every access by synchronizing on this
     * map. refillBufferFreeList keeps each list at MAX_EXTRA_SEGMENTS or fewer.
     */
    static final Map<Integer, List<ByteBuffer>> BYTE_BUFFER_FREE_LIST = new HashMap<>();
    /**
     * A single thread, so background refills run one after another.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    static final int MAX_EXTRA_SEGMENTS = 1;

    private LogSegmentFactory() {
    }

    static LogSegment openOrCreateSegmentForSequence(MessageStreamLogConfig config, long baseSeqNum)
            throws StoreException {
        if (Persistence.File.equals(config.getPersistence())) {
            // Zero-padding to 19 digits makes lexical order match numeric order, e.g. 42 becomes
            // 0000000000000000042.log. openOrSetupSegments relies on this when it sorts file
            // names.
            String name = String.format("%019d", baseSeqNum) + ".log";
            Path newSegmentPath = Paths.get(config.getRootDir().toString(), config.getName(), name);
            return FileLogSegment.openOrCreate(newSegmentPath, config.isFlushOnWrite());
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            // Each memory segment takes a whole buffer sized to the configured segment limit.
            ByteBuffer bb = getByteBuffer((int) config.getMaxSegmentBytes());
            return new MemoryLogSegment(config.getName(), baseSeqNum, bb);
        }

        throw new UnsupportedOperationException("Unhandled persistence type when creating new LogSegment");
    }

    static LogSegmentData openOrSetupSegments(MessageStreamLogConfig config)
            throws StoreException {
        if (Persistence.File.equals(config.getPersistence())) {
            // open (or create if need) the base directory for the stream log
            File dir = config.getRootDir().resolve(config.getName()).toFile();
            // mkdirs returns false when the directory already exists, so isDirectory tells an
            // existing directory apart from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new StoreException("fail to create the stream log directory");
            }

            // The directory already exists or is successfully created.
            // Try to fix the permission immediately.
            try {
                Permission.conditionalSetPosixPermissions(dir.toPath(), Permission.OWNER_GROUP_OTHERS_READ_WRITE_EXEC);
            } catch (IOException e) {
                throw new StoreException("fail to update the permission of the stream log directory", e);
            }

            List<LogSegment> segments = new ArrayList<>();
            // listFiles returns null on an I/O error. That case and an empty directory both yield
            // zero bytes and no segments.
            File[] children = dir.listFiles();
            if (children == null || children.length == 0) {
                return new LogSegmentData(0, segments);
            }

            // Plain string sort gives base sequence order only because of the fixed-width names.
            List<String> segmentNames = Arrays.stream(children)
                    .map(File::getName)
                    .filter(n -> n.endsWith(".log"))
                    .sorted()
                    .collect(Collectors.toList());

            long currentTotalBytes = 0;
            for (int i = 0; i < segmentNames.size(); i++) {
                String name = segmentNames.get(i);
                Path fullPath = Paths.get(config.getRootDir().toString(), config.getName(), name);
                FileLogSegment segment;

                // only the newest segment stays writable; older ones are opened read-only
                if (i == segmentNames.size() - 1) {
                    segment = FileLogSegment.openOrCreate(fullPath, config.isFlushOnWrite());
                } else {
                    Path nextPath =
                            Paths.get(config.getRootDir().toString(), config.getName(), segmentNames.get(i + 1));
                    // A read-only segment ends where the next segment's base sequence number
                    // begins.
                    Long nextSeqNum = Utils.extractBaseSeqNumFromPath(nextPath);
                    segment = FileLogSegment.openForRead(fullPath, nextSeqNum);
                }
                segments.add(segment);
                currentTotalBytes += segment.getTotalBytes();
            }
            return new LogSegmentData(currentTotalBytes, segments);
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            return new LogSegmentData(0, new ArrayList<>());

        }

        throw new UnsupportedOperationException("Unhandled persistence type when opening existing LogSegments");
    }

    /**
     * Per-entry header size in bytes for each persistence type.
     */
    static long getHeaderLengthBytes(MessageStreamLogConfig config) {
        if (Persistence.File.equals(config.getPersistence())) {
            return 32L;
        } else if (Persistence.Memory.equals(config.getPersistence())) {
            return MemoryLogSegment.HEADER_LENGTH_BYTES;
        }

        throw new UnsupportedOperationException("Unhandled persistence type when getting the header length in bytes");
    }

    private static ByteBuffer getByteBuffer(int size) {
        ByteBuffer bb;
        synchronized(BYTE_BUFFER_FREE_LIST) {
            // Reuse the most recently pooled buffer of this size, or allocate a new direct buffer.
            if (BYTE_BUFFER_FREE_LIST.containsKey(size) && !BYTE_BUFFER_FREE_LIST.get(size).isEmpty()) {
                List<ByteBuffer> freeList = BYTE_BUFFER_FREE_LIST.get(size);
                bb = freeList.remove(freeList.size() - 1);
            } else {
                bb = ByteBuffer.allocateDirect(size);
            }
        }

        // asynchronously add more of these sized ByteBuffers
        EXECUTOR.submit(() -> {
            // Best effort: when the list already holds MAX_EXTRA_SEGMENTS, the supplier is never
            // called and nothing is allocated.
            refillBufferFreeList(() -> ByteBuffer.allocateDirect(size), size);
        });

        return bb;
    }

    static void recycleByteBuffer(ByteBuffer bb) {
        // The buffer is kept only if the pool for its capacity has room; otherwise it is dropped.
        refillBufferFreeList(() -> bb, bb.capacity());
    }

    private static void refillBufferFreeList(Supplier<ByteBuffer> supplier, int size) {
        synchronized (BYTE_BUFFER_FREE_LIST) {
            List<ByteBuffer> freeList;
            if (BYTE_BUFFER_FREE_LIST.containsKey(size)) {
                freeList = BYTE_BUFFER_FREE_LIST.get(size);
            } else {
                freeList = new ArrayList<>();
                BYTE_BUFFER_FREE_LIST.put(size, freeList);
            }

            // The supplier is called only inside this check, so allocation happens only when there
            // is space.
            if (freeList.size() < MAX_EXTRA_SEGMENTS) {
                ByteBuffer bb = supplier.get();
                // clear resets position and limit so the next user writes from offset 0. The
                // contents are not zeroed.
                bb.clear();
                freeList.add(bb);
            }
        }
    }

    @Data
    static class LogSegmentData {
        private final long totalBytes;
        private final List<LogSegment> segments;
    }

}
