/*
 * Runs the log store end to end over a temporary root. Each test creates stream "s" and appends
 * payloads "m0", "m1", and so on, checking that each one's sequence number equals its index. Reads
 * are compared as "seq=payload" strings. open builds a fresh MapDB database and store over the
 * same root, and reopen closes both and calls open again, so a test can check what survives a
 * restart, what TTL expiry removes and how a corrupted segment is recovered. Deletions the store
 * reports reach the shared deleteEvents list through a listener for "s" that each open registers.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.model.StorageStatus;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.ConfigKey;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.server.DefaultDeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamDoesNotExistException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.mapdb.DB;

/**
 * The log store as DataStoreModule builds it, over real MapDB metadata and stream folders in a
 * temporary root. Each File entry takes a 32-byte header, each Memory entry an 8-byte one.
 */
class LogStoreTest {
    private static final String STREAM = "s";

    @TempDir
    Path root;

    private final DataStoreModule module = new DataStoreModule();
    /**
     * Tests wait for entries here by polling (awaitDeleteEvent), so they can arrive while the test
     * thread reads; a copy-on-write list keeps that safe.
     */
    private final List<String> deleteEvents = new CopyOnWriteArrayList<>();
    private DB db;
    private Store store;

    @BeforeEach
    void setUp() {
        // The temporary root is new for each test and is set before open, so every store starts
        // empty.
        System.setProperty(ConfigKey.STORE_ROOT_DIR, root.toString());
        open();
    }

    @AfterEach
    void tearDown() {
        // The store is closed before the database it was built on, and both properties are cleared
        // so they cannot reach the next test.
        store.close();
        db.close();
        System.clearProperty(ConfigKey.STORE_ROOT_DIR);
        System.clearProperty(ConfigKey.ENABLE_LOST_AND_FOUND_FILES);
    }

    private void open() {
        final Config config = new Config();
        final DefaultDeleteMessagesListenerRegistry registry = new DefaultDeleteMessagesListenerRegistry();
        // Each event is joined from the callback's arguments; for example, name "s", oldest 2 and
        // reason " because the stream was full" give "s@2 because the stream was full".
        registry.registerListener(STREAM, (name, oldest, reason) -> deleteEvents.add(name + "@" + oldest + reason));
        db = module.mapDb(config);
        store = module.logStore(config, module.messageStreamDefDao(db), module.deletionTaskManager(registry),
                module.scheduledCallManager(), null, module.fileChannelCache(config));
    }

    /**
     * Only the objects are rebuilt; the stream folders and metadata files under root stay, so this
     * acts like a restart of the process.
     */
    private void reopen() {
        store.close();
        db.close();
        open();
    }

    private static MessageStreamDefinition definition(Persistence persistence, long segmentSize, long maxSize) {
        // RejectNewData is the default here, so a full stream refuses appends until a test changes
        // the strategy.
        return new MessageStreamDefinition().withName(STREAM).withPersistence(persistence)
                .withStreamSegmentSize(segmentSize).withMaxSize(maxSize)
                .withStrategyOnFull(StrategyOnFull.RejectNewData);
    }

    private long append(String payload) throws Exception {
        // Returns the sequence number the store gave the written message.
        return store.openMessageOutputStream(STREAM).write(payload.getBytes(StandardCharsets.UTF_8));
    }

    private void appendAll(int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            // Asserting that message i gets sequence i shows that numbering carries on across
            // segments, restarts and deletions.
            assertEquals(i, append("m" + i));
        }
    }

    // "seq=payload" of each message read
    private static List<String> show(ReadMessagesResult result) {
        return result.getMessages().stream()
                .map(m -> m.getSequenceNumber() + "=" + new String(m.getPayload(), StandardCharsets.UTF_8))
                .collect(Collectors.toList());
    }

    private List<String> read(long from) throws Exception {
        return show(store.openMessageInputStream(STREAM).read(from, 100));
    }

    private static List<String> shown(int from, int to) {
        // The end is exclusive: shown(2, 5) gives ["2=m2", "3=m3", "4=m4"].
        return Stream.iterate(from, i -> i + 1).limit(to - from).map(i -> i + "=m" + i).collect(Collectors.toList());
    }

    private void awaitDeleteEvent(String event) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, so it waits about 5 seconds before the final
        // assertion fails.
        for (int i = 0; i < 100 && !deleteEvents.contains(event); i++) {
            Thread.sleep(50);
        }
        assertTrue(deleteEvents.contains(event), deleteEvents::toString);
    }

    private Path segmentFile(String suffix) {
        // The log and index files of the stream's first segment, inside the folder named after the
        // stream.
        return root.resolve(STREAM).resolve("0000000000000000000" + suffix);
    }

    @ParameterizedTest
    @EnumSource(Persistence.class)
    void appendsAndReadsBackAcrossSegments(Persistence persistence) throws Exception {
        // 100-byte segments hold 2 File entries of "mN", or 9 Memory ones.
        store.createMessageStream(definition(persistence, 100, 10_000));
        appendAll(0, 5);

        assertEquals(shown(0, 5), read(0));
        // With File persistence, segments hold 0–1, 2–3 and 4, so this read starts partway through
        // the stream and crosses a segment boundary.
        assertEquals(shown(3, 5), read(3));
        // The third argument caps the payload bytes: two 2-byte payloads.
        assertEquals(shown(1, 3), show(store.openMessageInputStream(STREAM).read(1, 10, 5)));
        final StorageStatus status = store.getStorageStatus(STREAM);
        assertEquals(4L, status.getNewestSequenceNumber());
        // Each payload "mN" is 2 bytes, so File gives 5 × (2 + 32) = 170 and Memory gives 5 × (2 +
        // 8) = 50.
        assertEquals(5L * (2 + (persistence == Persistence.File ? 32 : 8)), status.getTotalBytes());
    }

    @Test
    void fileStreamSurvivesReopenUntilDeleted() throws Exception {
        // A TTL of an hour keeps the messages: the newest message time is read back from disk.
        store.createMessageStream(definition(Persistence.File, 100, 10_000).withTimeToLiveMillis(3_600_000L));
        appendAll(0, 5);

        // After the restart, the definition and the messages come back only from what was written
        // under root.
        reopen();

        final MessageStreamDefinition def = store.getMessageStreamDefinition(STREAM);
        assertEquals(Persistence.File, def.getPersistence());
        assertEquals(100L, def.getStreamSegmentSize());
        assertEquals(3_600_000L, def.getTimeToLiveMillis());
        assertEquals(shown(0, 5), read(0));
        // Appending after the reopen must continue at sequence 5.
        appendAll(5, 6);
        assertEquals(shown(4, 6), read(4));
        // Only the owner may read or change the stream's folder and files.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve(STREAM))));
        for (String suffix : new String[] {".log", ".index"}) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(segmentFile(suffix))));
        }

        store.deleteMessageStream(STREAM);

        // Deleting the stream removes its folder, and also its metadata entry, which the next two
        // assertions check.
        assertFalse(Files.exists(root.resolve(STREAM)));
        assertTrue(store.listMessageStreamNames().isEmpty());
        assertThrows(StreamDoesNotExistException.class, () -> store.getMessageStreamDefinition(STREAM));
    }

    @Test
    void fullStreamRejectsNewDataOrAfterUpdateOverwritesOldest() throws Exception {
        // 34-byte entries, 2 per segment; a 200-byte stream takes 5 of them.
        final MessageStreamDefinition def = definition(Persistence.File, 100, 200);
        store.createMessageStream(def);
        appendAll(0, 5);
        // Five 34-byte entries take 170 bytes; a sixth would make 204, which is over the 200-byte
        // maximum, so the append is refused.
        assertThrows(BadRequestException.class, () -> append("m5"));

        // The same definition object is sent back with only the strategy changed.
        store.updateMessageStream(def.withStrategyOnFull(StrategyOnFull.OverwriteOldestData));

        appendAll(5, 6);
        assertEquals(StrategyOnFull.OverwriteOldestData, store.getMessageStreamDefinition(STREAM).getStrategyOnFull());
        // To make room, the oldest whole segment (messages 0 and 1) is dropped, so the oldest
        // sequence number goes from 0 to 2.
        assertEquals(2L, store.getStorageStatus(STREAM).getOldestSequenceNumber());
        assertEquals(shown(2, 6), read(2));
        awaitDeleteEvent("s@2 because the stream was full");
    }

    @Test
    void expiredTtlRemovesOldMessages() throws Exception {
        store.createMessageStream(definition(Persistence.File, 1000, 10_000).withTimeToLiveMillis(1L));
        appendAll(0, 2);
        // Sleeping 20 ms makes both messages older than their 1 ms TTL.
        Thread.sleep(20);

        // Expired segments are dropped when the stream opens.
        reopen();

        assertEquals(2L, store.getStorageStatus(STREAM).getOldestSequenceNumber());
        // Reading from a position below the oldest message does not throw; the error is carried in
        // the result.
        assertInstanceOf(InvalidStreamPositionException.class,
                store.openMessageInputStream(STREAM).read(0, 10).getLastError());
        awaitDeleteEvent("s@2 because the TTL expired for the message");
        // Numbering continues at 2 even though messages 0 and 1 were removed.
        appendAll(2, 3);
        assertEquals(shown(2, 3), read(2));
    }

    @Test
    void corruptTailIsCutOnReopenAndKeptInLostAndFoundWhenEnabled() throws Exception {
        store.createMessageStream(definition(Persistence.File, 1000, 10_000));
        appendAll(0, 3);
        // Set before close and open so that the next open sees it.
        System.setProperty(ConfigKey.ENABLE_LOST_AND_FOUND_FILES, "true");
        store.close();
        final byte[] garbage = new byte[40];
        Arrays.fill(garbage, (byte) 'x');
        // Adds 40 bytes after the three 34-byte entries, so the log is 142 bytes before recovery.
        Files.write(segmentFile(".log"), garbage, StandardOpenOption.APPEND);
        // A lost index is rebuilt from the log: one 20-byte entry per message.
        Files.delete(segmentFile(".index"));
        db.close();

        open();

        assertEquals(shown(0, 3), read(0));
        // The log is cut back to the last whole entry: 142 bytes become 102.
        assertEquals(3 * 34L, Files.size(segmentFile(".log")));
        assertEquals(3 * 20L, Files.size(segmentFile(".index")));
        // The bytes that were cut off are kept, unchanged, in a lost-and-found file in the stream
        // folder.
        assertArrayEquals(garbage, Files.readAllBytes(lostAndFoundFiles().get(0)));
        // The new message is written at offset 102, right after the entries that were kept.
        appendAll(3, 4);

        // Now a bad checksum in the last entry, with lost-and-found files off.
        System.clearProperty(ConfigKey.ENABLE_LOST_AND_FOUND_FILES);
        store.close();
        try (FileChannel log = FileChannel.open(segmentFile(".log"), StandardOpenOption.WRITE)) {
            // Offset 3 × 34 + 32 = 134 is the first payload byte of the fourth entry (sequence 3);
            // overwriting it breaks that entry's checksum.
            log.write(ByteBuffer.wrap(new byte[] {'?'}), 3 * 34L + 32);
        }
        db.close();

        open();

        assertEquals(shown(0, 3), read(0));
        assertEquals(3 * 20L, Files.size(segmentFile(".index")));
        // Still one file: with the property cleared, the damaged entry is not kept.
        assertEquals(1, lostAndFoundFiles().size());
        // Sequence 3 is given again, because the damaged message was removed on reopen.
        appendAll(3, 5);
        assertEquals(shown(2, 5), read(2));
    }

    private List<Path> lostAndFoundFiles() throws IOException {
        // The try block closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(root.resolve(STREAM))) {
            return files.filter(p -> p.getFileName().toString().endsWith(".lostandfound"))
                    .collect(Collectors.toList());
        }
    }
}
