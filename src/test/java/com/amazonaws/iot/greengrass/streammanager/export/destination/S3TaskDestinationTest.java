package com.amazonaws.iot.greengrass.streammanager.export.destination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.CloudStubFolder;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.S3ExportTaskDefinition;
import com.amazonaws.greengrass.streammanager.model.StatusMessage;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.SkipMessageExportException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProviderImpl;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Multipart uploads of the S3 task destination to the S3 stand-in. Files above 10 bytes go up in
 * 5-byte parts, one per call, each call given the export state the one before returned, as the
 * exporter does.
 */
class S3TaskDestinationTest {
    @TempDir
    Path dir;

    /**
     * Filled by the status callback given to the destination; the first test reads its last entry.
     */
    private final List<StatusMessage> statuses = new CopyOnWriteArrayList<>();
    /**
     * Read by the destination through its clock supplier; starting one second before April in UTC
     * lets a single change of the clock cross a month boundary.
     */
    private Instant now = Instant.parse("2021-03-31T23:59:59Z");
    private S3TaskDestination destination;

    @BeforeEach
    void setUp() {
        System.setProperty(CloudStubFolder.SETTING, dir.resolve("cloud").toString());
        // With 10 as the multipart threshold and 5 as the part size, the 12-byte file below goes
        // up as parts of 5, 5 and 2 bytes, while the 5-byte file goes up in a single put.
        destination = new S3TaskDestination(10, AmazonS3ClientBuilder.standard().build(), 5,
                new CustomizedKeyProviderImpl(), (config, status) -> statuses.add(status),
                new ExportStreamIdentifierV1("tasks", "s3"), () -> now);
    }

    @AfterEach
    void tearDown() {
        // Once the property is cleared, CloudStubFolder falls back to the environment setting or
        // the default folder under java.io.tmpdir.
        System.clearProperty(CloudStubFolder.SETTING);
    }

    /**
     * The payload is the task definition as JSON, with the file's URI as input URL, so the
     * destination reads the bytes from disk.
     */
    private Message task(long sequenceNumber, String file, String content, String key) throws IOException {
        final Path input = Files.writeString(dir.resolve(file), content);
        return new Message().withStreamName("tasks").withSequenceNumber(sequenceNumber)
                .withPayload(SerDesUtil.serializeJson(new S3ExportTaskDefinition()
                        .withInputUrl(input.toUri().toString()).withBucket("bucket").withKey(key)));
    }

    /**
     * The state is the export state of the previous call, or null to start with none.
     */
    private SendMessageResponse send(Message message, byte[] state) throws ExportDestinationException {
        return destination.sendMessage(List.of(message), new DestinationContext(state, null));
    }

    @Test
    void partsAndCompletionUseTheKeyTheUploadBeganWith() throws Exception {
        // "hello world!" is 12 bytes, over the threshold, so the upload is multipart.
        final Message message = task(0, "in.txt", "hello world!", "!{timestamp:year}/!{timestamp:month}/in.txt");
        // The first call begins the upload while the clock is still in March, so the key resolves
        // to 2021/03/in.txt.
        byte[] state = send(message, null).getDestinationExportState();
        // The month turns after the first of the three parts.
        now = Instant.parse("2021-04-01T00:00:01Z");
        // Resolving the template again now would give 2021/04/in.txt; the parts must keep the
        // March key.
        state = send(message, state).getDestinationExportState();
        state = send(message, state).getDestinationExportState();

        // A fourth call, after the three parts, completes the upload and only then reports
        // sequence 0 as exported.
        assertEquals(0L, send(message, state).getLastExportedSequenceNumber());
        // All 12 bytes, joined from the parts, sit under the March key.
        assertEquals("hello world!", Files.readString(CloudStubFolder.resolve("s3", "bucket", "2021", "03", "in.txt")));
        // The last status reports the resolved key, not the template.
        assertEquals("2021/03/in.txt",
                statuses.get(statuses.size() - 1).getStatusContext().getS3ExportTaskDefinition().getKey());
    }

    @Test
    void anotherTaskMetDuringAnUploadAbortsItAndIsSentAfterwards() throws Exception {
        // Task 0 has sent its first part when it is trimmed away, and task 1, for another key, is
        // the next one read.
        final byte[] state = send(task(0, "big.txt", "hello world!", "big.txt"), null).getDestinationExportState();
        // "small" is 5 bytes, not above the threshold, so it needs no multipart upload.
        final Message next = task(1, "small.txt", "small", "small.txt");

        // Task 1 arriving with task 0's upload state aborts that upload and throws instead of
        // sending task 1.
        final SkipMessageExportException skipped = assertThrows(SkipMessageExportException.class,
                () -> send(next, state));
        assertEquals(0L, skipped.getLastSkippedSequenceNumber());
        // The abort removed the upload's folder, so no multipart upload is left open.
        assertEquals(0, Files.list(CloudStubFolder.resolve("s3-uploads")).count());

        // Sent again with no state, task 1 goes up on its own and is reported as exported.
        assertEquals(1L, send(next, null).getLastExportedSequenceNumber());
        assertEquals("small", Files.readString(CloudStubFolder.resolve("s3", "bucket", "small.txt")));
    }
}
