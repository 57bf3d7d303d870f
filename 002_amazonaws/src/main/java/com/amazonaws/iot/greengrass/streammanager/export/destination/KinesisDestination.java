package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KinesisDestination implements Destination {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final int MAX_PAYLOAD_SIZE_PER_MESSAGE = 1024 * 1024;  // 1MB
    public static final int MAX_BATCH_SIZE = 500;
    // Reserves room per record for the partition key, which is the sequence number of a Long as a string.
    public static final int MAX_TOTAL_SIZE_PER_BATCH_BYTES = 5 * 1024 * 1024
        - MAX_BATCH_SIZE * String.valueOf(Long.MAX_VALUE).length();
    private final AmazonKinesis kinesisClient;
    private final String kinesisStreamName;

    public KinesisDestination(final AmazonKinesis kinesisClient, final String kinesisStreamName) {
        this.kinesisClient = kinesisClient;
        this.kinesisStreamName = kinesisStreamName;
    }

    @Override
    public void sendMessage(List<Message> messages) throws ExportDestinationException {
        LOGGER.debug("Sending {} messages to AWS Kinesis", messages.size());
        String errorStringPrefix = "Encountered error while exporting data to AWS Kinesis";
        Collection<PutRecordsRequestEntry> records = transform(messages);
        try {
            PutRecordsResult result = kinesisClient.putRecords(new PutRecordsRequest()
                .withStreamName(kinesisStreamName)
                .withRecords(records)
            );
            // PutRecords can partly succeed; a failed record count above zero fails the batch,
            // even though some records were stored.
            if (result.getFailedRecordCount() > 0) {
                List<String> errors = result.getRecords().stream()
                    .map(r -> r.getErrorMessage())
                    .filter(r -> r != null && !r.isEmpty())
                    .collect(Collectors.toList());
                String errorString = String.format("%s %s", errorStringPrefix, errors.toString());
                LOGGER.error(errorString);
                // Partial failures are not retried.
                throw new ExportDestinationException(errorString);
            }
        } catch (ProvisionedThroughputExceededException | KMSInvalidStateException | KMSThrottlingException e) {
            LOGGER.error(errorStringPrefix, e);
            throw new RetryableExportDestinationException(errorStringPrefix + ": " + e.getErrorMessage(), e);
        } catch (Throwable e) {
            LOGGER.error(errorStringPrefix, e);
            throw new ExportDestinationException(errorStringPrefix + ": " + e.getMessage(), e);
        }
    }

    private Collection<PutRecordsRequestEntry> transform(List<Message> messages) {
        return messages.stream()
            .map(m -> new PutRecordsRequestEntry()
                .withData(ByteBuffer.wrap(m.getPayload()))
                .withPartitionKey(m.getSequenceNumber().toString()))
            .collect(Collectors.toList());
    }
}
