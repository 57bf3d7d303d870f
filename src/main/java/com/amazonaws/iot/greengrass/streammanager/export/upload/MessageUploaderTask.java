/*
 * Reads one batch of messages from a stream and sends it to a destination, turning every outcome
 * into a result object rather than an exception. A task is built with a read handle, a
 * destination, its context, a starting sequence number and the count and byte limits. A success
 * result carries the counts, sequence numbers and destination state from the destination's
 * response. A failure result carries the throwable, with separate handling for skip-message
 * exceptions.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.SkipMessageExportException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.destination.Destination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.DestinationContext;
import com.amazonaws.iot.greengrass.streammanager.export.destination.SendMessageResponse;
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

@Getter
@Builder
public class MessageUploaderTask implements UploaderTask {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ExportStreamIdentifierV1 exportStreamIdentifier;
    private final MessageInputStreamHandle readHandle;
    private final Destination destination;
    private final long sequenceNumberToUploadFrom;
    private final int batchSize;
    private final int maxBatchSizeBytes;
    /**
     * Passed on unchanged to the destination, and its export state is copied into a generic
     * failure result.
     */
    private final DestinationContext destinationContext;

    /**
     * Reads a batch of messages from the stream and sends them to the destination.
     */
    @Override
    public UploadTaskResult upload() {
        // Started before the read, so the reported duration covers both reading and sending.
        Stopwatch stopwatch = Stopwatch.createStarted();

        try {
            /*
             Start reading from the oldest sequence number in the stream if the requested sequence number is older.
             This can be the case if the user is exporting to a new destination or an entire stream is trimmed.
             We will continue exporting from the oldest sequence number in this case.
             */
            long startSequenceNumber = Math.max(sequenceNumberToUploadFrom, readHandle.getOldestSequenceNumber());
            // The batch holds at most batchSize messages and is also limited by maxBatchSizeBytes.
            // For example, a request from 10 on a stream whose oldest number is 25 reads from 25.
            ReadMessagesResult result = readHandle.read(startSequenceNumber, batchSize, maxBatchSizeBytes);
            // A read error recorded in the result is rethrown here so the catch blocks below turn
            // it into a failure result.
            if (result.getLastError() != null) {
                throw result.getLastError();
            }

            // The ExportException thrown on an empty batch is caught by the Throwable branch, so
            // it becomes a failure with a failure time.
            if (result.getMessages().isEmpty()) {
                String errorMessage = String.format("There are no messages to export for export stream %s", exportStreamIdentifier);
                LOGGER.error(errorMessage);
                throw new ExportException(errorMessage);
            }

            SendMessageResponse response = destination.sendMessage(result.getMessages(), destinationContext);
            
            // The upload time comes from the system clock via Instant.now, not from any injected
            // clock.
            return UploadTaskSuccessResult.builder()
                    .identifier(exportStreamIdentifier)
                    .uploadStatus(UploadStatus.SUCCESS)
                    .duration(Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)))
                    .lastUploadTime(Instant.now())
                    .messagesExported(response.getMessagesExported())
                    .bytesExported(response.getBytesExported())
                    .lastExportedSequenceNumber(response.getLastExportedSequenceNumber())
                    .lastSkippedSequenceNumber(response.getLastSkippedSequenceNumber())
                    .destinationExportState(response.getDestinationExportState())
                    .build();

        } catch (SkipMessageExportException ex) {
            // Unlike the generic branch, this result sets no failure time and takes the skipped
            // sequence number and destination state from the exception.
            LOGGER.error("Encountered Skip messages Exception when exporting messages", ex);
            return UploadTaskFailureResult.builder()
                    .identifier(exportStreamIdentifier)
                    .uploadStatus(UploadStatus.FAILURE)
                    .duration(Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)))
                    .lastSkippedSequenceNumber(ex.getLastSkippedSequenceNumber())
                    .throwable(ex)
                    .destinationExportState(ex.getDestinationExportState())
                    .build();
        } catch (Throwable t) {
            // Catching Throwable means upload never throws; even errors become failure results.
            LOGGER.error("Encountered Throwable when exporting messages", t);
            return UploadTaskFailureResult.builder()
                    .identifier(exportStreamIdentifier)
                    .uploadStatus(UploadStatus.FAILURE)
                    .duration(Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS)))
                    .throwable(t)
                    .lastFailedUploadTime(Instant.now())
                    // Kept, so that a retry resumes from it (such as the next part of an upload).
                    .destinationExportState(destinationContext.getDestinationExportState())
                    .build();
        }
    }
}
