/*
 * Runs the whole Dagger-built component once for the class. startServer finds a free port and sets
 * the store root, port, client authentication and cloud-stub properties. It then builds the
 * component with PromptTelemetryModule, starts the stream server and the decider, and opens one
 * shared client authenticated with "token". Each test sends operations over a socket with a fresh
 * request id and its own stream name, because one store serves the whole class and streams from
 * earlier tests remain. stopServer closes the client first, then shuts down telemetry, the server,
 * the decider, the long-running pool, the store and the metadata store, and finally clears the
 * properties.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.CloudStubFolder;
import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.common.GreengrassTelemetryClient;
import com.amazonaws.greengrass.common.LogLevel;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.MessageStreamInfo;
import com.amazonaws.greengrass.streammanager.model.ReadMessagesOptions;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageRequest;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageResponse;
import com.amazonaws.greengrass.streammanager.protocol.ConnectResponse;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsRequest;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsResponse;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesRequest;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.greengrass.streammanager.protocol.TraceableRequest;
import com.amazonaws.greengrass.streammanager.protocol.UnknownOperationError;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamResponse;
import com.amazonaws.iot.greengrass.streammanager.common.ConfigKey;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.server.StreamClient;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The whole component as main builds it, served on a free loopback port over a temporary store
 * folder, with client authentication on; each test talks to it over a socket. The only change to
 * the component: telemetry is emitted every 100 ms and its JSON lines are kept here.
 */
class StreamServerTest {
    /**
     * Static because the logger built in PromptTelemetryModule adds to it. Copy-on-write because
     * telemetry lines are added from the scheduler thread while the export test reads the list.
     */
    private static final List<String> TELEMETRY_LINES = new CopyOnWriteArrayList<>();

    /**
     * A static temporary folder is shared by all tests, like the component that uses it.
     */
    @TempDir
    static Path storeDir;
    /**
     * The cloud stub writes exported data here, and the export test reads it back.
     */
    @TempDir
    static Path cloudDir;

    private static int port;
    private static StreamManagerServiceComponent component;
    private static StreamClient client;

    /**
     * Keeps the telemetry stand-in's lines and emits them promptly.
     */
    static class PromptTelemetryModule extends CommonModule {
        @Override
        public GreengrassTelemetryClient greengrassTelemetryClient() {
            return new GreengrassTelemetryClient(new GreengrassLogger() {
                @Override
                public void log(LogLevel level, String line) {
                    TELEMETRY_LINES.add(line);
                }
            });
        }

        @Override
        public TelemetryManager telemetryManager(GreengrassTelemetryClient telemetryClient, Clock clock) {
            // A single-thread scheduler that runs every 100 ms, so the export test's polling sees
            // the uploaded-bytes metric soon after the export.
            return new TelemetryManager(Executors.newSingleThreadScheduledExecutor(), 100, TimeUnit.MILLISECONDS,
                    telemetryClient, clock);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket is closed so the
        // component can bind that port next.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty(ConfigKey.STORE_ROOT_DIR, storeDir.toString());
        System.setProperty(ConfigKey.SERVER_PORT, Integer.toString(port));
        // With authentication on, a connect with an empty token is refused (see
        // connectRejections).
        System.setProperty(ConfigKey.AUTHENTICATE_CLIENT, "true");
        System.setProperty(CloudStubFolder.SETTING, cloudDir.toString());
        // Only the common module is replaced; every other binding comes from the component's own
        // modules.
        component = DaggerStreamManagerServiceComponent.builder().commonModule(new PromptTelemetryModule()).build();
        component.streamServer().start();
        component.decider().start();
        // The shared client is already connected, so tests can call operations on it straight
        // away.
        client = StreamClient.connected(port, "token");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The client is closed before the server stops, and the store is closed before the
        // metadata store.
        client.close();
        component.telemetryManager().shutdown();
        component.streamServer().stop();
        component.decider().stop();
        ExecutorUtil.shutdown(component.longRunningPool(), LogManager.getLogger());
        component.store().close();
        component.metadataStore().close();
        for (String key : List.of(ConfigKey.STORE_ROOT_DIR, ConfigKey.SERVER_PORT, ConfigKey.AUTHENTICATE_CLIENT,
                CloudStubFolder.SETTING)) {
            System.clearProperty(key);
        }
    }

    private static String id() {
        // A random id for each request, so every reply can be matched to its request.
        return UUID.randomUUID().toString();
    }

    private static MessageStreamDefinition definition(String name) {
        // Only the name and strategy are set; other fields are left to the model's defaults (see
        // updateMessageStream).
        return new MessageStreamDefinition().withName(name).withStrategyOnFull(StrategyOnFull.RejectNewData);
    }

    private static CreateMessageStreamResponse create(MessageStreamDefinition definition) throws Exception {
        return client.call(Operation.CreateMessageStream,
                new CreateMessageStreamRequest().withRequestId(id()).withDefinition(definition),
                CreateMessageStreamResponse.class);
    }

    private static AppendMessageResponse append(StreamClient c, String stream, String payload) throws Exception {
        return c.call(Operation.AppendMessage, new AppendMessageRequest().withRequestId(id()).withName(stream)
                .withPayload(payload.getBytes(StandardCharsets.UTF_8)), AppendMessageResponse.class);
    }

    private static DescribeMessageStreamResponse describe(String stream) throws Exception {
        return client.call(Operation.DescribeMessageStream,
                new DescribeMessageStreamRequest().withRequestId(id()).withName(stream),
                DescribeMessageStreamResponse.class);
    }

    /**
     * At most 10 messages are returned. The server waits up to timeoutMillis for at least min
     * messages from start.
     */
    private static ReadMessagesRequest read(String stream, long start, long min, long timeoutMillis) {
        return new ReadMessagesRequest().withRequestId(id()).withStreamName(stream)
                .withReadMessagesOptions(new ReadMessagesOptions().withDesiredStartSequenceNumber(start)
                        .withMinMessageCount(min).withMaxMessageCount(10L).withReadTimeoutMillis(timeoutMillis));
    }

    private static List<String> payloads(ReadMessagesResponse response) {
        return response.getMessages().stream().map(m -> new String(m.getPayload(), StandardCharsets.UTF_8))
                .collect(Collectors.toList());
    }

    @Test
    void connect() throws Exception {
        // The number is the client's connect version: 1 is accepted here, while 2 is refused in
        // connectRejections.
        try (StreamClient c = new StreamClient(port, 1)) {
            final ConnectResponse response = c.connect("token", "1.0.0");
            assertEquals(ResponseStatusCode.Success, response.getStatus());
            // The server replies with the protocol version the client asked for.
            assertEquals("1.0.0", response.getProtocolVersion());
            assertNotNull(response.getClientIdentifier());
            // After connect, the pipeline serves stream operations.
            assertEquals(ResponseStatusCode.Success, c.call(Operation.ListStreams,
                    new ListStreamsRequest().withRequestId(id()), ListStreamsResponse.class).getStatus());
        }
    }

    @Test
    void connectRejections() throws Exception {
        try (StreamClient c = new StreamClient(port, 1)) {
            // An empty token is refused while authentication is on, and the server then closes the
            // connection.
            assertEquals(ResponseStatusCode.Unauthorized, c.connect("", "1.1.0").getStatus());
            assertTrue(c.isClosedByServer());
        }
        try (StreamClient c = new StreamClient(port, 1)) {
            // "one" is not a version the server supports, and the reply lists the versions it does
            // support.
            final ConnectResponse response = c.connect("token", "one");
            assertEquals(ResponseStatusCode.InvalidProtocolVersion, response.getStatus());
            assertEquals(List.of("1.0.0", "1.1.0"), response.getSupportedProtocolVersions());
            assertTrue(c.isClosedByServer());
        }
        try (StreamClient c = new StreamClient(port, 2)) {
            // The reply goes out at once, with the server's own connect version before it.
            assertEquals(1, c.readConnectVersion());
            assertEquals(ResponseStatusCode.UnsupportedConnectVersion,
                    c.read(Operation.ConnectResponse, ConnectResponse.class).getStatus());
            assertTrue(c.isClosedByServer());
        }
    }

    @Test
    void createMessageStream() throws Exception {
        assertEquals(ResponseStatusCode.Success, create(definition("created")).getStatus());
        // A second create with the same name is refused, and the error message says the stream
        // already exists.
        final CreateMessageStreamResponse duplicate = create(definition("created"));
        assertEquals(ResponseStatusCode.InvalidRequest, duplicate.getStatus());
        assertTrue(duplicate.getErrorMessage().contains("already exists"), duplicate.getErrorMessage());
        // An invalid name is refused before it reaches the store.
        assertEquals(ResponseStatusCode.InvalidRequest, create(definition("../up")).getStatus());
    }

    @Test
    void updateMessageStream() throws Exception {
        create(definition("updated"));
        // The described definition already has the defaults filled in, so doubling its maxSize
        // gives a concrete value.
        final MessageStreamDefinition stored = describe("updated").getMessageStreamInfo().getDefinition();
        stored.withMaxSize(stored.getMaxSize() * 2).withTimeToLiveMillis(60_000L);
        final UpdateMessageStreamResponse response = client.call(Operation.UpdateMessageStream,
                new UpdateMessageStreamRequest().withRequestId(id()).withDefinition(stored),
                UpdateMessageStreamResponse.class);
        assertEquals(ResponseStatusCode.Success, response.getStatus(), response.getErrorMessage());
        // The whole stored definition must equal what was sent, not only the fields that changed.
        assertEquals(stored, describe("updated").getMessageStreamInfo().getDefinition());

        // A definition without maxSize and persistence takes the model's defaults.
        assertEquals(ResponseStatusCode.Success, client.call(Operation.UpdateMessageStream,
                new UpdateMessageStreamRequest().withRequestId(id())
                        .withDefinition(definition("updated").withTimeToLiveMillis(3_600_000L)),
                UpdateMessageStreamResponse.class).getStatus());
        assertEquals(3_600_000L, describe("updated").getMessageStreamInfo().getDefinition().getTimeToLiveMillis());
    }

    @Test
    void deleteMessageStream() throws Exception {
        create(definition("deleted"));
        final DeleteMessageStreamRequest request = new DeleteMessageStreamRequest().withRequestId(id())
                .withName("deleted");
        assertEquals(ResponseStatusCode.Success,
                client.call(Operation.DeleteMessageStream, request, DeleteMessageStreamResponse.class).getStatus());
        // Once deleted, the stream is gone for describe.
        assertEquals(ResponseStatusCode.ResourceNotFound, describe("deleted").getStatus());
        // Sending the identical request again gives ResourceNotFound, not Success, so delete is
        // not repeatable.
        assertEquals(ResponseStatusCode.ResourceNotFound,
                client.call(Operation.DeleteMessageStream, request, DeleteMessageStreamResponse.class).getStatus());
    }

    @Test
    void describeMessageStream() throws Exception {
        create(definition("described"));
        append(client, "described", "a");
        append(client, "described", "b");
        final MessageStreamInfo info = describe("described").getMessageStreamInfo();
        assertEquals("described", info.getDefinition().getName());
        // Two appends to a new stream give sequence numbers 0 and 1.
        assertEquals(0L, info.getStorageStatus().getOldestSequenceNumber());
        assertEquals(1L, info.getStorageStatus().getNewestSequenceNumber());
        // The stream has no export definition, so it has no export statuses.
        assertTrue(info.getExportStatuses().isEmpty());
    }

    @Test
    void listStreams() throws Exception {
        create(definition("listed"));
        final ListStreamsResponse response = client.call(Operation.ListStreams,
                new ListStreamsRequest().withRequestId(id()), ListStreamsResponse.class);
        assertEquals(ResponseStatusCode.Success, response.getStatus());
        // Checked with contains, because streams from other tests are listed too.
        assertTrue(response.getStreams().contains("listed"), response.getStreams().toString());
    }

    @Test
    void appendMessage() throws Exception {
        create(definition("appended"));
        final AppendMessageResponse first = append(client, "appended", "a");
        assertEquals(ResponseStatusCode.Success, first.getStatus());
        assertEquals(0L, first.getSequenceNumber());
        assertEquals(1L, append(client, "appended", "b").getSequenceNumber());
        // Appending to a stream that was never created gives ResourceNotFound.
        assertEquals(ResponseStatusCode.ResourceNotFound, append(client, "missing", "a").getStatus());
    }

    @Test
    void readMessages() throws Exception {
        create(definition("read"));
        append(client, "read", "a");
        append(client, "read", "b");
        // Both messages are already stored, so a minimum of 2 is met at once and the timeout of 0
        // does not cause a wait.
        final ReadMessagesResponse response = client.call(Operation.ReadMessages, read("read", 0, 2, 0),
                ReadMessagesResponse.class);
        assertEquals(ResponseStatusCode.Success, response.getStatus());
        assertEquals(List.of("a", "b"), payloads(response));
        assertEquals(List.of(0L, 1L), response.getMessages().stream().map(Message::getSequenceNumber)
                .collect(Collectors.toList()));
    }

    @Test
    void readMessagesWaitsForLaterAppend() throws Exception {
        create(definition("waited"));
        final ReadMessagesRequest request = read("waited", 0, 1, 10_000);
        // Sent without waiting for the reply, so the test can check that none arrives before the
        // append.
        client.send(Operation.ReadMessages, request);
        Thread.sleep(300);
        // After 300 ms no reply has arrived, because the minimum of one message has not been met
        // yet.
        assertFalse(client.hasInput());
        // Appended from another connection while this one's read waits off the event loop.
        try (StreamClient other = StreamClient.connected(port, "token")) {
            assertEquals(ResponseStatusCode.Success, append(other, "waited", "late").getStatus());
        }
        final ReadMessagesResponse response = client.read(Operation.ReadMessagesResponse, ReadMessagesResponse.class);
        // The delayed reply carries the id of the read request it answers.
        assertEquals(request.getRequestId(), response.getRequestId());
        assertEquals(List.of("late"), payloads(response));
    }

    @Test
    void readMessagesTimesOut() throws Exception {
        create(definition("timedout"));
        append(client, "timedout", "a");
        // Only sequence 0 exists, so starting at 1 with a minimum of 1 cannot be met within 200
        // ms.
        final ReadMessagesResponse response = client.call(Operation.ReadMessages, read("timedout", 1, 1, 200),
                ReadMessagesResponse.class);
        assertEquals(ResponseStatusCode.NotEnoughMessages, response.getStatus());
        assertTrue(response.getMessages().isEmpty());
    }

    @Test
    void unknownOperation() throws Exception {
        final String requestId = id();
        // 99 is sent as a raw operation code that Operation does not name; the server answers with
        // an UnknownOperationError that carries the request id.
        client.sendRaw(99, SerDesUtil.serialize(new TraceableRequest().withRequestId(requestId)));
        final UnknownOperationError error = client.read(Operation.UnknownOperationError, UnknownOperationError.class);
        assertEquals(ResponseStatusCode.UnknownOperation, error.getStatus());
        assertEquals(requestId, error.getRequestId());
    }

    @Test
    void bytesUploadedReachTelemetryAfterExport() throws Exception {
        // Batch size 1 lets the single appended message be exported without waiting for more.
        final KinesisConfig kinesis = new KinesisConfig().withIdentifier("k").withKinesisStreamName("ks")
                .withBatchSize(1L);
        assertEquals(ResponseStatusCode.Success, create(definition("exported")
                .withExportDefinition(new ExportDefinition().withKinesis(List.of(kinesis)))).getStatus());
        append(client, "exported", "12345");
        // The 5-byte payload "12345" should be reported as 5 bytes uploaded to Kinesis.
        final String metric = "{\"n\":\"BytesUploadedToKinesis\",\"v\":5,\"u\":\"Bytes\"}";
        // Polls at most 200 times, 100 ms apart, so it waits up to 20 seconds for the metric.
        for (int i = 0; i < 200 && TELEMETRY_LINES.stream().noneMatch(l -> l.contains(metric)); i++) {
            Thread.sleep(100);
        }
        assertTrue(TELEMETRY_LINES.stream().anyMatch(l -> l.contains(metric)), TELEMETRY_LINES.toString());
        // The cloud stub writes the exported payload, byte for byte, to a file under cloudDir.
        assertArrayEquals("12345".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(cloudDir.resolve("kinesis/ks/0.bin")));
    }
}
