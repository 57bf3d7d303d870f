/*
 * Runs each export type end to end through the Dagger component. A test creates streams and
 * appends through the request handlers, starts the decider, then polls until the expected output
 * shows up on the loopback HTTP server, in the folder CloudStubFolder reads, or in a status
 * stream. setUp sets the store root, the two 50 ms intervals and the cloud folder as system
 * properties before open builds the component, so they are in place at build time. The
 * ExportModule subclass keeps the export manager and append registry for the helpers, and wraps
 * the Kinesis and S3 clients to record or alter what they are asked to do.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.CloudStubFolder;
import com.amazonaws.greengrass.streammanager.model.ExportFormat;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.S3ExportTaskDefinition;
import com.amazonaws.greengrass.streammanager.model.Status;
import com.amazonaws.greengrass.streammanager.model.StatusConfig;
import com.amazonaws.greengrass.streammanager.model.StatusLevel;
import com.amazonaws.greengrass.streammanager.model.StatusMessage;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTSiteWiseConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.greengrass.streammanager.model.export.S3ExportTaskExecutorConfig;
import com.amazonaws.greengrass.streammanager.model.sitewise.AssetPropertyValue;
import com.amazonaws.greengrass.streammanager.model.sitewise.PutAssetPropertyValueEntry;
import com.amazonaws.greengrass.streammanager.model.sitewise.TimeInNanos;
import com.amazonaws.greengrass.streammanager.model.sitewise.Variant;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageRequest;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.ConfigKey;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.PersistedSuccessExportStatesV1;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.AppendMessageRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.CreateMessageStreamRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.Logging;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports as the component joins them: streams are created and appended to through the server's
 * request handlers, with the component's own export manager and append listener registry, and the
 * decider sends them to an HTTP server on loopback or to the cloud stand-ins' folder.
 */
class ExportTest {
    /**
     * Parses HTTP bodies, status message payloads and exported files as JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path dir;

    /** Request bodies and content types per path of the loopback HTTP server. */
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private HttpServer http;
    private StreamManagerServiceComponent component;
    private ExportManager exportManager;
    private AppendEventListenerRegistry appendRegistry;
    /** Called with the name of each S3 client method before the stand-in runs it. */
    private Consumer<String> s3Calls = name -> { };
    /** Payload and partition key bytes of each Kinesis request. */
    private final List<Integer> kinesisRequestBytes = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void logging() {
        // Runs once for the class, before any component is built.
        Logging.setupGreengrassLogger();
    }

    @BeforeEach
    void setUp() throws IOException {
        // Config refuses a store root that is not an existing directory, so the directory is made
        // before the property points at it.
        Files.createDirectories(dir.resolve("store"));
        System.setProperty(ConfigKey.STORE_ROOT_DIR, dir.resolve("store").toString());
        // Both intervals are 50 ms, so each round of export work fits well within the 20 s that
        // awaitEquals waits.
        System.setProperty(ConfigKey.DECIDER_MAX_POLLING_INTERVAL_MS, "50");
        // Points CloudStubFolder into the temporary directory, where the tests then read what each
        // export wrote.
        System.setProperty(CloudStubFolder.SETTING, dir.resolve("cloud").toString());
        System.setProperty(ConfigKey.EXPORTER_BACKOFF_RETRYABLE_INTERVAL_MS, "50");
        // Port 0 lets the system pick a free port, which httpUri reads back; the server listens on
        // loopback only, and backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is the Content-Type header and the body joined by a space; a request
            // without that header records "null", as the raw exports show.
            posts.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new CopyOnWriteArrayList<>())
                    .add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // A length of -1 means no response body; the exporter sees only the 200 status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        // Called last, so the component is built with every property set above.
        open();
    }

    @AfterEach
    void tearDown() {
        // The component closes first, so the decider has stopped before the HTTP server goes away.
        close();
        http.stop(0);
        System.clearProperty(ConfigKey.STORE_ROOT_DIR);
        System.clearProperty(ConfigKey.DECIDER_MAX_POLLING_INTERVAL_MS);
        System.clearProperty(CloudStubFolder.SETTING);
        System.clearProperty(ConfigKey.EXPORTER_BACKOFF_RETRYABLE_INTERVAL_MS);
    }

    /**
     * Builds the component as main does; the export module only notes the export manager it makes
     * and the registry it is given.
     */
    private void open() {
        // The anonymous module subclass overrides only the three providers below; every other
        // binding comes from ExportModule as usual.
        component = DaggerStreamManagerServiceComponent.builder().exportModule(new ExportModule() {
            @Override
            ExportManager exportManager(MetadataDao<String, ExportDefinitionDaoV1> definitionDao,
                    MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> statesDao,
                    ExportStreamFactory factory, AppendEventListenerRegistry registry,
                    SingleTokenBlockingQueueAppendListener listener,
                    MetadataDao<String, MessageStreamDefinitionDaoV1> streamDefinitionDao, Store store,
                    DeleteMessagesListenerRegistry deleteRegistry, TelemetryManager telemetryManager) {
                // Kept so create and append use the very registry and manager the decider was
                // built with.
                appendRegistry = registry;
                exportManager = super.exportManager(definitionDao, statesDao, factory, registry, listener,
                        streamDefinitionDao, store, deleteRegistry, telemetryManager);
                return exportManager;
            }

            @Override
            AmazonKinesis amazonKinesisClient(Config config) {
                final AmazonKinesis kinesis = super.amazonKinesisClient(config);
                return request -> {
                    // Records each request's size as the data bytes remaining plus the partition
                    // key length, which the batch test compares with 5 MiB.
                    kinesisRequestBytes.add(request.getRecords().stream()
                            .mapToInt(r -> r.getData().remaining() + r.getPartitionKey().length()).sum());
                    return kinesis.putRecords(request);
                };
            }

            @Override
            AmazonS3 amazonS3(Config config) {
                final AmazonS3 s3 = super.amazonS3(config);
                // A dynamic proxy on the AmazonS3 interface sees every method call, so s3Calls can
                // watch or fail any of them before the real client runs.
                return (AmazonS3) Proxy.newProxyInstance(AmazonS3.class.getClassLoader(),
                        new Class<?>[] {AmazonS3.class}, (proxy, method, args) -> {
                            // s3Calls is read on every call, so a test can replace it after the
                            // component is built, as the multipart test does.
                            s3Calls.accept(method.getName());
                            try {
                                return method.invoke(s3, args);
                            } catch (InvocationTargetException e) {
                                // Rethrowing the cause hands the exporter the client's own
                                // exception, such as AmazonServiceException, instead of the
                                // reflection wrapper.
                                throw e.getCause();
                            }
                        });
            }
        }).build();
        // Obtains the decider once while building, so it exists before the tests create streams;
        // each test starts it when its setup is done.
        component.decider();
    }

    private void close() {
        // Shut down from the decider that drives exports to the stores underneath, so the stores
        // close last.
        component.decider().stop();
        component.telemetryManager().shutdown();
        // shutdownNow interrupts the long-running tasks instead of waiting for them.
        component.longRunningPool().shutdownNow();
        component.store().close();
        component.metadataStore().close();
    }

    private void create(String name, ExportDefinition exports) {
        final MessageStreamDefinition definition = new MessageStreamDefinition().withName(name)
                .withStrategyOnFull(StrategyOnFull.RejectNewData).withExportDefinition(exports);
        // Handlers are built per call over the component's store and the kept export manager; both
        // helpers assert Success, so a refused request fails the test at once.
        assertEquals(ResponseStatusCode.Success, new CreateMessageStreamRequestHandler(component.store(), exportManager)
                .handle(new CreateMessageStreamRequest().withRequestId("c").withDefinition(definition)).getStatus());
    }

    private void append(String name, byte[] payload) {
        assertEquals(ResponseStatusCode.Success, new AppendMessageRequestHandler(component.store(), appendRegistry,
                exportManager, component.telemetryManager())
                .handle(new AppendMessageRequest().withRequestId("a").withName(name).withPayload(payload)).getStatus());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Like a Supplier but allowed to throw, so a read that fails until the output exists can still
     * be polled.
     */
    private interface Read<T> {
        T get() throws Exception;
    }

    /** Waits up to 20 s until the read gives the expected value (a read that fails counts as not yet). */
    private static <T> void awaitEquals(T expected, Read<T> actual) throws InterruptedException {
        T last = null;
        // 400 tries with 50 ms sleeps bound the wait at about 20 s plus the time of the reads.
        for (int i = 0; i < 400; i++) {
            try {
                last = actual.get();
            } catch (Exception e) {
                // A failing read counts the same as an absent value, so the loop keeps trying.
                last = null;
            }
            // Called on expected, so a null last is simply unequal rather than a
            // NullPointerException.
            if (expected.equals(last)) {
                return;
            }
            Thread.sleep(50);
        }
        // Fails with the last value seen, which shows how far the export got.
        assertEquals(expected, last);
    }

    private String cloudFile(String... names) {
        try {
            return Files.readString(CloudStubFolder.resolve(names));
        } catch (IOException e) {
            // A file not yet written reads as null, so awaitEquals keeps polling until it exists.
            return null;
        }
    }

    private List<StatusMessage> statusMessages(String statusStream) throws Exception {
        final List<StatusMessage> result = new ArrayList<>();
        for (Message m : component.store().openMessageInputStream(statusStream).read(0, 10).getMessages()) {
            // Each status message payload is parsed from JSON into a StatusMessage.
            result.add(JSON.readValue(m.getPayload(), StatusMessage.class));
        }
        return result;
    }

    private String httpUri(String path) {
        // The loopback address the server is bound to, with the port the system chose.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Test
    void httpRawAndJsonBatched() throws Exception {
        // Two exports of one stream to separate paths, so the raw and JSON_BATCHED formats are
        // checked with the same two messages.
        create("h", new ExportDefinition().withHttp(List.of(
                new HTTPConfig().withIdentifier("raw").withUri(httpUri("/raw")).withBatchSize(2L),
                new HTTPConfig().withIdentifier("json").withUri(httpUri("/json")).withBatchSize(2L)
                        .withExportFormat(ExportFormat.JSON_BATCHED))));
        // Started after the stream exists and before the appends, so exports follow the appends as
        // they arrive.
        component.decider().start();
        append("h", bytes("one"));
        append("h", bytes("two"));

        // Raw: one POST per message, the body is the payload.
        awaitEquals(List.of("null one", "null two"), () -> posts.get("/raw"));
        // With batch size 2 both messages go in one JSON request, so exactly one body is expected.
        awaitEquals(1, () -> posts.get("/json").size());
        final String json = posts.get("/json").get(0);
        // The batched export sets the JSON content type, unlike the raw one whose records begin
        // with "null".
        assertTrue(json.startsWith("application/json "), json);
        // The part after the first space is a JSON array of messages in order; batch[1] is the
        // second append.
        final Message[] batch = JSON.readValue(json.substring(json.indexOf(' ') + 1), Message[].class);
        assertEquals(2, batch.length);
        assertArrayEquals(bytes("two"), batch[1].getPayload());
        // Sequence numbers start at 0 in a new stream, so the second message is 1.
        assertEquals(1L, batch[1].getSequenceNumber());
        assertEquals("h", batch[0].getStreamName());
    }

    @Test
    void kinesis() throws Exception {
        // Batch size 1 sends each message in a request of its own.
        create("k", new ExportDefinition().withKinesis(List.of(
                new KinesisConfig().withIdentifier("k").withKinesisStreamName("ks").withBatchSize(1L))));
        component.decider().start();
        append("k", bytes("first"));
        append("k", bytes("second"));

        // Each payload lands in its own file under kinesis/ks, read back as text.
        awaitEquals("first", () -> cloudFile("kinesis", "ks", "0.bin"));
        awaitEquals("second", () -> cloudFile("kinesis", "ks", "1.bin"));
    }

    @Test
    void kinesisRequestOfAFullBatchStaysWithinFiveMiB() throws Exception {
        create("kb", new ExportDefinition().withKinesis(List.of(
                new KinesisConfig().withIdentifier("kb").withKinesisStreamName("kb"))));
        // 500 payloads of 10,466 bytes: with their 36-character partition keys, all of them in one
        // request would be 8,120 bytes over the 5 MiB a request may carry.
        for (int i = 0; i < 500; i++) {
            // Appended before the decider starts, so all 500 are waiting when the first request is
            // built.
            append("kb", new byte[10_466]);
        }
        component.decider().start();

        // Polls until the list is no longer empty, that is until the first request was sent.
        awaitEquals(false, kinesisRequestBytes::isEmpty);
        // Only the first request is checked, since it is the one that would take the whole backlog
        // if nothing split it by size.
        assertTrue(kinesisRequestBytes.get(0) <= 5 * 1024 * 1024, kinesisRequestBytes::toString);
    }

    @Test
    void iotAnalytics() throws Exception {
        create("a", new ExportDefinition().withIotAnalytics(List.of(new IoTAnalyticsConfig().withIdentifier("a")
                .withIotChannel("channel").withIotMsgIdPrefix("prefix").withBatchSize(2L))));
        // Started before the appends, as in the other single-stream tests.
        component.decider().start();
        append("a", bytes("m0"));
        append("a", bytes("m1"));

        // Only the second file is awaited; the first is then read without waiting.
        awaitEquals("m1", () -> cloudFile("iotanalytics", "channel", "1.bin"));
        assertEquals("m0", cloudFile("iotanalytics", "channel", "0.bin"));
        // The message id must be the configured prefix, some number, and the sequence number 1,
        // joined by hyphens.
        assertTrue(cloudFile("iotanalytics", "channel", "1.id").matches("prefix-\\d+-1"),
                cloudFile("iotanalytics", "channel", "1.id"));
    }

    @Test
    void iotSiteWiseEntriesFromJsonPayloads() throws Exception {
        // Batch size 2 covers both appends, the bad payload and the entry.
        create("w", new ExportDefinition().withIotSitewise(List.of(
                new IoTSiteWiseConfig().withIdentifier("w").withBatchSize(2L))));
        component.decider().start();
        final PutAssetPropertyValueEntry entry = new PutAssetPropertyValueEntry().withEntryId("e1")
                .withPropertyAlias("/plant/temp").withPropertyValues(List.of(new AssetPropertyValue()
                        .withValue(new Variant().withDoubleValue(21.5))
                        .withTimestamp(new TimeInNanos().withTimeInSeconds(1_600_000_000L).withOffsetInNanos(7L))));
        // A payload that is no entry is skipped; the entry after it still goes out.
        append("w", bytes("not an entry"));
        // The entry is serialized as JSON, the form the exporter reads back from each payload.
        append("w", SerDesUtil.serializeJson(entry));

        // Polls until 0.json exists and parses; until then readTree or get fails and counts as not
        // yet.
        awaitEquals("e1", () -> JSON.readTree(cloudFile("iotsitewise", "0.json")).get("entryId").asText());
        final JsonNode sent = JSON.readTree(cloudFile("iotsitewise", "0.json"));
        assertEquals("/plant/temp", sent.get("propertyAlias").asText());
        final JsonNode value = sent.get("propertyValues").get(0);
        assertEquals(21.5, value.get("value").get("doubleValue").asDouble());
        assertEquals(1_600_000_000L, value.get("timestamp").get("timeInSeconds").asLong());
        assertEquals(7, value.get("timestamp").get("offsetInNanos").asInt());
        // Exactly one file, although two messages were appended: the bad payload produced none.
        assertEquals(1, Files.list(CloudStubFolder.resolve("iotsitewise")).count());
    }

    private void createS3TaskStream() {
        // A status stream with no exports, which the task executor's status config names as its
        // target.
        create("status", null);
        // StatusLevel.INFO is low enough for the success status to reach the status stream.
        create("tasks", new ExportDefinition().withS3TaskExecutor(List.of(new S3ExportTaskExecutorConfig()
                .withIdentifier("s3").withStatusConfig(new StatusConfig().withStatusLevel(StatusLevel.INFO)
                        .withStatusStreamName("status")))));
    }

    @Test
    void s3TaskFileBecomesObjectWithSuccessStatus() throws Exception {
        createS3TaskStream();
        component.decider().start();
        // The input file exists before the task that points at it by file URI is appended.
        final Path input = Files.writeString(dir.resolve("input.txt"), "file content");
        append("tasks", SerDesUtil.serializeJson(new S3ExportTaskDefinition()
                .withInputUrl(input.toUri().toString()).withBucket("bucket").withKey("folder/object.txt")));

        // Waits for exactly one status message: the result of the one task.
        awaitEquals(1, () -> statusMessages("status").size());
        final StatusMessage status = statusMessages("status").get(0);
        assertEquals(Status.Success, status.getStatus());
        assertEquals("tasks", status.getStatusContext().getStreamName());
        // Sequence number 0 is the task message itself, the first append to "tasks".
        assertEquals(0L, status.getStatusContext().getSequenceNumber());
        assertEquals("folder/object.txt", status.getStatusContext().getS3ExportTaskDefinition().getKey());
        // The object key's folders become nested folders under s3/bucket.
        assertEquals("file content", cloudFile("s3", "bucket", "folder", "object.txt"));
    }

    @Test
    void s3TaskMultipartUploadBecomesObject() throws Exception {
        createS3TaskStream();
        // 11 MiB and a byte: three parts of the 5 MiB default, each sent in its own round.
        final byte[] data = new byte[11 * 1024 * 1024 + 1];
        // A fixed seed keeps the content the same on every run, and random bytes make a misplaced
        // or repeated part show in the byte comparison.
        new Random(7).nextBytes(data);
        final Path input = Files.write(dir.resolve("big.bin"), data);
        final AtomicInteger uploadPartCalls = new AtomicInteger();
        // Replaced before the decider starts, so the first upload already sees it.
        s3Calls = name -> {
            // The first uploadPart brings a delete notice, the second fails with a 503, and later
            // calls pass: three parts take four calls.
            if (name.equals("uploadPart") && uploadPartCalls.incrementAndGet() == 1) {
                // The store tells that message 0, the task itself, is now the oldest it keeps.
                exportManager.onDelete("tasks", 0L, " because the stream was full");
            } else if (name.equals("uploadPart") && uploadPartCalls.get() == 2) {
                // Status 503 marks the failure as one the exporter may retry.
                throw new AmazonServiceException("Service unavailable", 503);
            }
        };
        append("tasks", SerDesUtil.serializeJson(new S3ExportTaskDefinition()
                .withInputUrl(input.toUri().toString()).withBucket("bucket").withKey("big.bin")));
        // Started after the append, so the task is already in the stream when the exporter first
        // reads.
        component.decider().start();

        // Not cancelled by the delete notice, and the failed part alone is sent again.
        awaitEquals(List.of(Status.Success), () -> statusMessages("status").stream()
                .map(StatusMessage::getStatus).collect(Collectors.toList()));
        // The whole object must match byte for byte, which also proves the parts were joined in
        // order.
        assertArrayEquals(data, Files.readAllBytes(CloudStubFolder.resolve("s3", "bucket", "big.bin")));
        // Three parts plus one resend of the part that failed.
        assertEquals(4, uploadPartCalls.get());
        // Once the object is complete, nothing is left in the s3-uploads folder.
        assertEquals(0, Files.list(CloudStubFolder.resolve("s3-uploads")).count());
    }

    @Test
    void s3TaskWithMissingInputFileEndsWithFailureStatus() throws Exception {
        createS3TaskStream();
        // The file is there when the task is appended and gone before the exporter starts.
        final Path input = Files.writeString(dir.resolve("input.txt"), "gone soon");
        // The append only stores the task; the file is read later, once the exporter runs.
        append("tasks", SerDesUtil.serializeJson(new S3ExportTaskDefinition()
                .withInputUrl(input.toUri().toString()).withBucket("bucket").withKey("object.txt")));
        // Deleted after the append and before the decider starts, so the exporter finds the file
        // missing.
        Files.delete(input);
        // Started only now, so the task runs after the input is gone.
        component.decider().start();

        awaitEquals(1, () -> statusMessages("status").size());
        final StatusMessage status = statusMessages("status").get(0);
        // The failure comes with level ERROR even though the status level is configured as INFO.
        assertEquals(Status.Failure, status.getStatus());
        assertEquals(StatusLevel.ERROR, status.getStatusLevel());
        assertTrue(status.getMessage().contains("does not exist"), status.getMessage());
        // No object was written for the failed task.
        assertNull(cloudFile("s3", "bucket", "object.txt"));
    }

    @Test
    void exportProgressSurvivesRestart() throws Exception {
        // Batch size 1, so each message is its own POST and the received list shows the exact send
        // order.
        create("r", new ExportDefinition().withHttp(List.of(
                new HTTPConfig().withIdentifier("r").withUri(httpUri("/r")).withBatchSize(1L))));
        component.decider().start();
        append("r", bytes("1"));
        append("r", bytes("2"));
        // Both must be sent before the restart, so the saved progress covers them.
        awaitEquals(List.of("null 1", "null 2"), () -> posts.get("/r"));

        // A full close and rebuild over the same store directory; only what was persisted carries
        // over.
        close();
        // The HTTP server and its recorded posts stay as they were across the restart.
        open();
        component.decider().start();
        // Appended after the restart, so it is the only message the rebuilt exporter should send.
        append("r", bytes("3"));

        // Raw exports go out in order: a resend of 1 and 2 would come before 3.
        awaitEquals(List.of("null 1", "null 2", "null 3"), () -> posts.get("/r"));
    }
}
