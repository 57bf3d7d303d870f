/*
 * Exports messages to one AWS IoT Analytics channel with a single BatchPutMessage call per send.
 * Each store message becomes an SDK message whose ID joins the prefix, a per-batch nanoTime stamp
 * and the sequence number. Any error entry in the result fails the send. Internal failure, service
 * unavailable and throttling errors become RetryableExportDestinationException. Every other
 * failure becomes ExportDestinationException. On success, the message count, bytes and last
 * sequence number come from UploadMetricsHelper. validateConfigs checks only start sequence
 * numbers.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageRequest;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageResult;
import com.amazonaws.services.iotanalytics.model.InternalFailureException;
import com.amazonaws.services.iotanalytics.model.ServiceUnavailableException;
import com.amazonaws.services.iotanalytics.model.ThrottlingException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IOTAnalyticsDestination implements Destination {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 128 × 1024 = 131,072 bytes per message, exposed as a constant; validateRequestPayload here
     * accepts any payload.
     */
    public static final int MAX_PAYLOAD_SIZE_PER_MESSAGE = 128 * 1024;
    public static final int MAX_BATCH_SIZE = 100;

    private final String channelName;
    private final String msgPrefix;
    private final AWSIoTAnalytics iotAnalyticsClient;

    /**
     * IotAnalyticsDestination constructor.
     * @param msgPrefix      String: prefix of each message id
     * @param channelName    String: name of the channel
     * @param iotAnalyticsClient AWSIoTAnalytics
     *                       AWS SDK client for uploading data to AWS IoT Analytics
     */
    public IOTAnalyticsDestination(String channelName, String msgPrefix, AWSIoTAnalytics iotAnalyticsClient) {
        this.channelName = channelName;
        this.msgPrefix = msgPrefix;
        this.iotAnalyticsClient = iotAnalyticsClient;
    }

    @Override
    public SendMessageResponse sendMessage(List<Message> storeMsgs, DestinationContext destinationContext)
            throws ExportDestinationException {

        LOGGER.debug("Sending {} messages to AWS IoT Analytics", storeMsgs.size());

        String errorStringPrefix = "Encountered error while exporting data to AWS IoT Analytics";

        final List<com.amazonaws.services.iotanalytics.model.Message> iotMessages = transform(storeMsgs);
        try {
            BatchPutMessageResult result = iotAnalyticsClient.batchPutMessage(
                    new BatchPutMessageRequest()
                            .withChannelName(this.channelName)
                            .withMessages(iotMessages));
            // A single error entry fails the whole send even if the service accepted the other
            // messages. The exception thrown here is then caught by the Throwable handler below
            // and wrapped again with the prefix.
            if (!result.getBatchPutMessageErrorEntries().isEmpty()) {
                final String errorString = String.format("%s %s", errorStringPrefix,
                        result.getBatchPutMessageErrorEntries().toString());
                LOGGER.error(errorString);
                throw new ExportDestinationException(errorString);
            }
        } catch (InternalFailureException | ServiceUnavailableException | ThrottlingException e) {
            LOGGER.error(errorStringPrefix, e);
            // The exceptions listed here should be retryable
            throw new RetryableExportDestinationException(
                    errorStringPrefix + ": " + e.getErrorMessage(), e);
        } catch (Throwable e) {
            LOGGER.error(errorStringPrefix, e);
            throw new ExportDestinationException(
                    errorStringPrefix + ": " + e.getMessage(), e);
        }
        // Upload succeed, return information for metrics
        return new SendMessageResponse(storeMsgs.size(),
                UploadMetricsHelper.getTotalBytesUploaded(storeMsgs),
                UploadMetricsHelper.getLastExportedSequenceNumber(storeMsgs),
                null,
                null);
    }

    @Override
    public void validateRequestPayload(byte[] payload) {
        // Pass by default.
    }

    @Override
    public Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                                 DestinationContext destinationContext,
                                                                 String deleteReason) {
        // IoTAnalytics doesn't need to know if the message are deleted at the moment
        return Optional.empty();
    }

    private List<com.amazonaws.services.iotanalytics.model.Message> transform(List<Message> storeMsgs) {
        // The nanoTime stamp keeps IDs distinct across batches that share a prefix. For example,
        // prefix "p", stamp 123 and sequence 7 give the ID "p-123-7".
        final String uniqueBatchId = String.join("-", this.msgPrefix, String.valueOf(System.nanoTime()));

        return storeMsgs.stream()
                .map(m -> new com.amazonaws.services.iotanalytics.model.Message()
                        .withMessageId(uniqueBatchId + "-" + m.getSequenceNumber())
                        .withPayload(ByteBuffer.wrap(m.getPayload()))
                ).collect(Collectors.toList());
    }

    /**
     * A null or empty list passes. Each config's start sequence number is checked against the
     * newest sequence number in the stream; no other field is checked.
     */
    public static void validateConfigs(
            List<IoTAnalyticsConfig> configs, long newestSeqNum) throws BadRequestException {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (IoTAnalyticsConfig config : configs) {
            ExportManager.validateExportStartSeqNum(config.getStartSequenceNumber(), newestSeqNum);
        }
    }

    @Override
    public String getHumanFriendlyName() {
        return "IoTAnalytics";
    }

}
