/*
 * Sends a batch of stream messages to one Kinesis data stream in a single PutRecords call, with
 * each message payload becoming one record under a random partition key built by transform.
 * Throughput-exceeded and KMS state or throttling errors are rethrown as retryable exceptions. Any
 * other failure, including some records being rejected, becomes a plain export exception. On
 * success the response reports the message count, the total bytes and the last sequence number,
 * all taken from the input list. The static validateConfigs checks configured start sequence
 * numbers against the newest one.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.KMSInvalidStateException;
import com.amazonaws.services.kinesis.model.KMSThrottlingException;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KinesisDestination implements Destination {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Public limit of 1,048,576 bytes for one message payload.
     */
    public static final int MAX_PAYLOAD_SIZE_PER_MESSAGE = 1024 * 1024; // 1MB
    /**
     * Record count allowed in one batch; it also sizes the partition key allowance in the byte
     * budget below.
     */
    public static final int MAX_BATCH_SIZE = 500;
    /**
     * The batch byte budget is 5 MB less room for 500 partition keys at 36 characters each (the
     * length of a random UUID, see transform): 5,242,880 - 18,000 = 5,224,880 bytes.
     */
    public static final int MAX_TOTAL_SIZE_PER_BATCH_BYTES = 5 * 1024 * 1024 // 5MB
          - MAX_BATCH_SIZE * UUID.randomUUID().toString().length();

    private final AmazonKinesis kinesisClient;
    private final String kinesisStreamName;

    /**
     * Stores the client and stream name as given; every send goes to this stream through this
     * client.
     */
    public KinesisDestination(AmazonKinesis kinesisClient, String kinesisStreamName) {
        this.kinesisClient = kinesisClient;
        this.kinesisStreamName = kinesisStreamName;
    }

    @Override
    public SendMessageResponse sendMessage(List<Message> messages,
                                           DestinationContext destinationContext) throws ExportDestinationException {
        LOGGER.debug("Sending {} messages to AWS Kinesis", messages.size());
        String errorStringPrefix = "Encountered error while exporting data to AWS Kinesis";
        // Records are built before the call, one per message in list order, so each result in the
        // reply lines up with its message.
        Collection<PutRecordsRequestEntry> records = transform(messages);
        try {
            PutRecordsResult result = kinesisClient.putRecords(
                    new PutRecordsRequest().withStreamName(kinesisStreamName).withRecords(records));
            // Any failed record fails the whole batch, so the send is reported as all-or-nothing
            // even though Kinesis may have stored some of the records.
            if (result.getFailedRecordCount() > 0) {
                // Only failed records carry an error message, so with 3 records of which 1 failed
                // the list holds one message, which goes into the exception text.
                List<String> errors = result.getRecords().stream().map(r -> r.getErrorMessage())
                        .filter(r -> r != null && !r.isEmpty()).collect(Collectors.toList());
                String errorString = String.format("%s %s", errorStringPrefix, errors.toString());
                LOGGER.error(errorString);
                throw new ExportDestinationException(errorString);
            }
        } catch (ProvisionedThroughputExceededException | KMSInvalidStateException | KMSThrottlingException e) {
            LOGGER.error(errorStringPrefix, e);
            throw new RetryableExportDestinationException(errorStringPrefix + ": " + e.getErrorMessage(), e);
        } catch (Throwable e) {
            LOGGER.error(errorStringPrefix, e);
            throw new ExportDestinationException(errorStringPrefix + ": " + e.getMessage(), e);
        }

        // Assumes a non-empty list, since the last sequence number is read from the final message.
        return new SendMessageResponse(messages.size(), UploadMetricsHelper.getTotalBytesUploaded(messages),
              UploadMetricsHelper.getLastExportedSequenceNumber(messages), null, null);
    }

    /**
     * Accepts every payload; no check specific to Kinesis is made here.
     */
    @Override
    public void validateRequestPayload(byte[] payload) {

    }

    @Override
    public Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                                 DestinationContext destinationContext,
                                                                 String deleteReason) {
        // Deleting messages from the stream needs no action at this destination, so there is no
        // response.
        return Optional.empty();
    }

    /**
     * ByteBuffer.wrap shares each payload array rather than copying it.
     */
    private Collection<PutRecordsRequestEntry> transform(List<Message> messages) {
        // A random UUID partition key spreads records across shards with no ordering between them.
        return messages.stream().map(m -> new PutRecordsRequestEntry().withData(ByteBuffer.wrap(m.getPayload()))
                .withPartitionKey(UUID.randomUUID().toString())).collect(Collectors.toList());
    }

    /**
     * A null or empty config list passes; otherwise each start sequence number is checked against
     * the newest one.
     */
    public static void validateConfigs(List<KinesisConfig> configs, long newestSeqNum) throws BadRequestException {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (KinesisConfig config : configs) {
            // The first config that fails throws, so later configs are not checked.
            ExportManager.validateExportStartSeqNum(config.getStartSequenceNumber(), newestSeqNum);
        }
    }

    @Override
    public String getHumanFriendlyName() {
        // Fixed label for this destination type.
        return "Kinesis";
    }
}
