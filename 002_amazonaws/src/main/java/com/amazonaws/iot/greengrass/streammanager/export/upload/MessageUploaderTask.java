package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.destination.Destination;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads one batch after the last uploaded sequence number, sends it to the destination and reports
 * the outcome as a result instead of throwing.
 */
@Builder
@Getter
public class MessageUploaderTask implements UploaderTask {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ExportStreamIdentifierV1 exportStreamIdentifier;
    private final MessageInputStreamHandle readHandle;
    private final Destination destination;
    private final long lastUploadedSequenceNumber;
    private final int batchSize;
    private final int maxBatchSizeBytes;

    @Override
    public UploadTaskResult upload() {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // If messages after the last upload are already gone from the store, reading starts at
            // the oldest one still stored: last uploaded 10 and oldest 25 gives 25.
            final long startSequenceNumber = Math.max(lastUploadedSequenceNumber + 1,
                    readHandle.getOldestSequenceNumber());

            // read messages from the messageInputStreamHandle, and upload them to the Destination
            ReadMessagesResult result = readHandle.read(startSequenceNumber, batchSize, maxBatchSizeBytes);
            if (result.getLastError() != null) {
                // A read error fails the whole upload even if some messages came back.
                throw result.getLastError();
            }
            if (result.getMessages().isEmpty()) {
                final String errorMessage = String.format(
                        "There are no messages to export for export stream %s", exportStreamIdentifier);
                LOGGER.error(errorMessage);
                // An empty read is reported as a failure, not as a success with zero messages.
                throw new ExportException(errorMessage);
            }

            destination.sendMessage(result.getMessages());
            // Bytes are summed only after the send returns, so a send exception leaves no counts.
            final int bytesExported = result.getMessages().stream()
                    .map(m -> m.getPayload().length)
                    .reduce(0, Integer::sum);

            // The last message of the batch becomes the new export position.
            return UploadTaskSuccessResult.builder()
                    .identifier(exportStreamIdentifier)
                    .uploadStatus(UploadStatus.SUCCESS)
                    .duration(Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)))
                    .lastUploadTime(Instant.now())
                    .messagesExported(result.getMessages().size())
                    .lastExportedSequenceNumber(result.getMessages()
                            .get(result.getMessages().size() - 1).getSequenceNumber())
                    .bytesExported(bytesExported)
                    .build();
        } catch (Throwable t) {
            // Every throwable, including the ones thrown above, becomes a FAILURE result carrying
            // the cause.
            LOGGER.error("Encountered Throwable when exporting messages", t);
            return UploadTaskFailureResult.builder()
                    .identifier(exportStreamIdentifier)
                    .uploadStatus(UploadStatus.FAILURE)
                    .duration(Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)))
                    .lastUploadTime(Instant.now())
                    .throwable(t)
                    .build();
        }
    }
}
