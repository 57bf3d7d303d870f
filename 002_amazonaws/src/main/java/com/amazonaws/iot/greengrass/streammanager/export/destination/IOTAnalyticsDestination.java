package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageRequest;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageResult;
import com.amazonaws.services.iotanalytics.model.InternalFailureException;
import com.amazonaws.services.iotanalytics.model.ServiceUnavailableException;
import com.amazonaws.services.iotanalytics.model.ThrottlingException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IOTAnalyticsDestination implements Destination {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final int MAX_PAYLOAD_SIZE_PER_MESSAGE = 128 * 1024;  // 128KB
    public static final int MAX_BATCH_SIZE = 100;
    private final String channelName;
    private final String msgPrefix;
    private final AWSIoTAnalytics iotAnalyticsClient;

    public IOTAnalyticsDestination(final String channelName, final String msgPrefix,
                                   final AWSIoTAnalytics iotAnalyticsClient) {
        this.channelName = channelName;
        this.msgPrefix = msgPrefix;
        this.iotAnalyticsClient = iotAnalyticsClient;
    }

    @Override
    public void sendMessage(List<Message> storeMsgs) throws ExportDestinationException {
        LOGGER.debug("Sending {} messages to AWS IoT Analytics", storeMsgs.size());
        String errorStringPrefix = "Encountered error while exporting data to AWS IoT Analytics";
        List<com.amazonaws.services.iotanalytics.model.Message> iotMessages = transform(storeMsgs);
        try {
            BatchPutMessageResult result = iotAnalyticsClient.batchPutMessage(new BatchPutMessageRequest()
                .withChannelName(channelName)
                .withMessages(iotMessages)
            );
            // The call can succeed yet reject some entries; any rejected entry fails the whole
            // batch, with no retry hint.
            if (!result.getBatchPutMessageErrorEntries().isEmpty()) {
                String errorString = String.format("%s %s", errorStringPrefix,
                    result.getBatchPutMessageErrorEntries().toString());
                LOGGER.error(errorString);
                throw new ExportDestinationException(errorString);
            }
        } catch (InternalFailureException | ServiceUnavailableException | ThrottlingException e) {
            LOGGER.error(errorStringPrefix, e);
            throw new RetryableExportDestinationException(errorStringPrefix + ": " + e.getErrorMessage(), e);
        } catch (Throwable e) {
            LOGGER.error(errorStringPrefix, e);
            throw new ExportDestinationException(errorStringPrefix + ": " + e.getMessage(), e);
        }
    }

    private List<com.amazonaws.services.iotanalytics.model.Message> transform(List<Message> storeMsgs) {
        // The nano time makes message IDs differ between calls, so a resent message gets a new ID.
        // Example: prefix "p" and sequence 7 give "p-<nanos>-7".
        String uniqueBatchId = String.join("-", msgPrefix, String.valueOf(System.nanoTime()));
        return storeMsgs.stream().map(m ->
            new com.amazonaws.services.iotanalytics.model.Message()
                .withMessageId(uniqueBatchId + "-" + m.getSequenceNumber())
                .withPayload(ByteBuffer.wrap(m.getPayload())))
            .collect(Collectors.toList());
    }
}
