/*
 * Turns a batch of stream messages into AWS IoT SiteWise batch-put requests and sends them,
 * reporting back how far the export got. sendMessage first calls processMessages, which
 * deserializes and validates each payload, caps the data points per asset property for the run,
 * and groups the converted entries into requests of at most maxPropertiesPerBatchAPI entries. The
 * requests are then sent one by one, and each error entry in a response goes through
 * throwIfRequired to decide whether to ignore it, retry, or fail. The kept and skipped sequence
 * numbers flow back through ProcessMessagesResult into the SendMessageResponse.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.export.IoTSiteWiseConfig;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;
import com.amazonaws.iot.greengrass.streammanager.utils.ConvertToSiteWiseModel;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyError;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyErrorEntry;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueErrorCode;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueRequest;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueResult;
import com.amazonaws.services.iotsitewise.model.PutAssetPropertyValueEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that handles exporting streams to AWS IoTSiteWise.
 */
@AllArgsConstructor
public class IoTSiteWiseDestination implements Destination {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final int MAX_BATCH_SIZE = 10;

    /**
     * Client the SiteWise requests are sent through; the two limits below are also set through the
     * constructor Lombok generates for all fields.
     */
    private final AWSIoTSiteWise siteWiseClient;
    // Maximum number of properties to pack in each request to batchPutAssetPropertyValue API
    private final int maxPropertiesPerBatchAPI;
    // Maximum number of data points per property in one run
    private final int maxDataPointsPerPropertyInOneRun;

    /**
     * Sends task payloads to Aws IoT SiteWise.
     *
     * @param messages           - List of Message objects to be uploaded in a batch.
     * @param destinationContext - context that can be used by the export manager for orchestration
     * @return SendMessageResponse
     * @throws ExportDestinationException - thrown when export fails
     */
    @Override
    public SendMessageResponse sendMessage(List<Message> messages, DestinationContext destinationContext)
            throws ExportDestinationException {
        String errorStringPrefix = "Encountered error while exporting data to AWS IoT SiteWise";
        // All parsing, validation and batching happens before the first network call, so a
        // malformed message never stops the requests built from the valid ones.
        final ProcessMessagesResult processMessagesResult = processMessages(messages);
        // Requests are sent in order, and the first one that throws stops the loop, so later
        // requests in this run are not sent.
        for (BatchPutAssetPropertyValueRequest request : processMessagesResult.requests) {
            try {
                final BatchPutAssetPropertyValueResult batchPutAssetPropertyValueResult = siteWiseClient.batchPutAssetPropertyValue(request);
                // The call can succeed overall yet report per-entry failures; only these error
                // entries decide whether the run fails.
                if (batchPutAssetPropertyValueResult.getErrorEntries().size() > 0) {
                    LOGGER.error("BatchPutAssetPropertyValueResult errorEntries: {}",
                            batchPutAssetPropertyValueResult.getErrorEntries());
                    for (BatchPutAssetPropertyErrorEntry propertyError :
                            batchPutAssetPropertyValueResult.getErrorEntries()) {
                        for (BatchPutAssetPropertyError entryError : propertyError.getErrors()) {
                            // The stream name is taken from the first message only for the warning
                            // log; when the message list is empty there are no requests, so this
                            // line is never reached.
                            throwIfRequired(entryError, messages.get(0).getStreamName());
                        }
                    }
                }
            } catch (ExportDestinationException e) {
                LOGGER.error(errorStringPrefix, e);
                throw e;
            } catch (Throwable e) {
                LOGGER.error(errorStringPrefix, e);
                throw new ExportDestinationException(errorStringPrefix + ": " + e.getMessage(), e);
            }
        }

        LOGGER.debug("Sent {} message(s) to IoT SiteWise with last sequence number {}",
                processMessagesResult.getTotalMessagesKept(), processMessagesResult.getLastKeptSeqNumber());

        // The -1 sentinels from ProcessMessagesResult become null, so the response has no sequence
        // number when nothing was kept or nothing was skipped.
        return new SendMessageResponse(
                processMessagesResult.getTotalMessagesKept(),
                processMessagesResult.getTotalBytesKept(),
                processMessagesResult.getLastKeptSeqNumber() == ProcessMessagesResult.NO_MESSAGES_KEPT
                        ? null : processMessagesResult.getLastKeptSeqNumber(),
                processMessagesResult.getLastSkippedSeqNumber() == ProcessMessagesResult.NO_MESSAGES_SKIPPED
                        ? null : processMessagesResult.getLastSkippedSeqNumber(),
                null);
    }

    /**
     * Walks the messages in order and stops at the first one that would push a property over its
     * per-run limit. Messages that fail to parse or validate are skipped and not counted, and the
     * result records totals for kept messages only.
     */
    private ProcessMessagesResult processMessages(List<Message> messages) {
        long totalBytes = 0;
        int totalMessages = 0;
        // Both sequence trackers start at -1 and only rise through Math.max, so they stay at the
        // sentinel when no message takes their branch.
        long lastSeqNumber = ProcessMessagesResult.NO_MESSAGES_KEPT;
        long lastSkippedSeqNumber = ProcessMessagesResult.NO_MESSAGES_SKIPPED;

        // Estimates the number of data points uploaded for each property
        final Map<PropertyKey, Integer> propertyCountMap = new HashMap<>();

        Stream.Builder<PutAssetPropertyValueEntry> siteWiseEntries = Stream.builder();
        for (Message m : messages) {
            try {
                com.amazonaws.greengrass.streammanager.model.sitewise.PutAssetPropertyValueEntry entry =
                        SerDesUtil.strictlyDeserializeJson(m.getPayload(), com.amazonaws.greengrass.streammanager.model.sitewise.PutAssetPropertyValueEntry.class);
                InputValidation.validateRequest(entry);

                // Two entries share a count only when asset id, property id and alias all match, a
                // null field matching only another null.
                PropertyKey key = new PropertyKey(entry.getAssetId(), entry.getPropertyId(), entry.getPropertyAlias());
                int currentPropertyCount = propertyCountMap.getOrDefault(key, 0);
                // Verify data points uploaded for a single property does not exceed a certain threshold, otherwise service may throw an exception
                if (currentPropertyCount + entry.getPropertyValues().size() <= maxDataPointsPerPropertyInOneRun) {
                    // Defensively translating to Model objects, to further validate the customer input
                    final PutAssetPropertyValueEntry siteWiseModel = ConvertToSiteWiseModel.convertSiteWiseModel(entry);
                    siteWiseEntries.accept(siteWiseModel);
                    totalBytes += m.getPayload().length;
                    totalMessages++;
                    lastSeqNumber = Math.max(lastSeqNumber, m.getSequenceNumber());
                    propertyCountMap.put(key, currentPropertyCount + entry.getPropertyValues().size());
                } else {
                    LOGGER.warn("Trying to send too many property values per asset property. This is restricted by" +
                            " the service quotas (https://docs.aws.amazon.com/iot-sitewise/latest/userguide/quotas.html)." +
                            " Currently restricting to {} data points ingested per asset property in one run. If service" +
                            " quotas have increased, use the parameter {} to increase this limit. Stream name: {}," +
                            " Asset: {}, Property id: {}, Property Alias: {}. Sending upto sequence number {} in this run",
                            maxDataPointsPerPropertyInOneRun,
                            "STREAM_MANAGER_EXPORTER_SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN",
                            m.getStreamName(), entry.getAssetId(),
                            entry.getPropertyId() == null ? "Not provided" : entry.getPropertyId(), entry.getPropertyAlias() == null
                                    ? "Not provided" : entry.getPropertyAlias(), lastSeqNumber);
                    // breaking so that in next stream export run, message at this sequence number can be tried again
                    break;
                }

            } catch (IOException | BadRequestException e) {
                // A skipped message does not stop the loop, unlike the limit case above; its
                // sequence number is still reported so it can be passed over.
                LOGGER.error("Skipping message for stream {} with sequence number {}, ensure it is properly encoded for"
                                + " IoT SiteWise destination",
                        m.getStreamName(), m.getSequenceNumber().toString(), e);
                lastSkippedSeqNumber = Math.max(lastSkippedSeqNumber, m.getSequenceNumber());
            }
        }

        // Each entry gets a running index, and dividing it by maxPropertiesPerBatchAPI gives its
        // group. For example, 25 entries with a limit of 10 give groups 0, 1 and 2 of sizes 10, 10
        // and 5, so three requests; no kept entries give no requests.
        AtomicInteger counter = new AtomicInteger();
        final List<BatchPutAssetPropertyValueRequest> requests = siteWiseEntries.build()
                .collect(Collectors.groupingBy(it -> counter.getAndIncrement() / maxPropertiesPerBatchAPI))
                .values().stream()
                .map(putAssetPropertyValueEntries -> new BatchPutAssetPropertyValueRequest().withEntries(putAssetPropertyValueEntries))
                .collect(Collectors.toList());
        return ProcessMessagesResult.builder()
                .requests(requests)
                .lastKeptSeqNumber(lastSeqNumber)
                .lastSkippedSeqNumber(lastSkippedSeqNumber)
                .totalBytesKept(totalBytes)
                .totalMessagesKept(totalMessages)
                .build();
    }

    /**
     * Implement in order to validate the payload of a task given to the StreamManager to export.
     *
     * @param payload - bytes that represent content to be exported.
     */
    @Override
    public void validateRequestPayload(byte[] payload) {
        // no validation
    }

    /**
     * Nothing is tracked per message here, so deletion needs no cleanup and no response.
     */
    @Override
    public Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                                 DestinationContext destinationContext,
                                                                 String deleteReason) {
        // no op
        return Optional.empty();
    }

    /**
     * A null or empty list is accepted as is; otherwise every config's start sequence number is
     * checked against the newest sequence number, and the first invalid one throws.
     */
    public static void validateConfigs(List<IoTSiteWiseConfig> configs, long newestSeqNum) throws BadRequestException {
        if (configs == null || configs.isEmpty()) {
            return;
        }

        for (IoTSiteWiseConfig config : configs) {
            ExportManager.validateExportStartSeqNum(config.getStartSequenceNumber(), newestSeqNum);
        }
    }

    /**
     * Sorts one error code into ignore, retry or fail. Since sendMessage calls this for each
     * error, the first code that throws ends the whole export.
     */
    private void throwIfRequired(BatchPutAssetPropertyError error, String streamName) throws ExportDestinationException {
        final String errorCode = error.getErrorCode();
        // A missing code and a timestamp out of range are ignored, so those data points are
        // dropped without failing the run.
        if (errorCode == null || errorCode.isEmpty() || BatchPutAssetPropertyValueErrorCode
                .TimestampOutOfRangeException.toString().equals(errorCode)) {
            return;
        }

        // retryable errors
        if (BatchPutAssetPropertyValueErrorCode.InternalFailureException.toString().equals(errorCode)
                || BatchPutAssetPropertyValueErrorCode.ServiceUnavailableException.toString().equals(errorCode)
                || BatchPutAssetPropertyValueErrorCode.ThrottlingException.toString().equals(errorCode)) {
            // These three codes mean the service side is failing or throttling, so the run is
            // marked retryable instead of failed outright.
            throw new RetryableExportDestinationException("Export to destination failed : " + errorCode);
        }

        // Too many values for one property in the same second is only logged with the timestamps
        // involved; the run goes on.
        if (BatchPutAssetPropertyValueErrorCode.LimitExceededException.toString().equals(errorCode)) {
            LOGGER.warn("Trying to send too many property values per asset property for the same second (Timestamps:" +
                            " {}) This is restricted by the service quotas" +
                            " (https://docs.aws.amazon.com/iot-sitewise/latest/userguide/quotas.html). Stream name: {}. ",
                    error.getTimestamps(), streamName);
            return;
        }

        // Every code not handled above fails the export without being marked retryable.
        throw new ExportDestinationException("Export to destination failed : " + errorCode);
    }

    @Override
    public String getHumanFriendlyName() {
        return "IoTSiteWise";
    }

    /**
     * Identifies an asset property by asset id, property id and property alias.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    private static class PropertyKey {
        private String assetId;

        private String propertyId;

        private String propertyAlias;
    }

    /**
     * Holds the outcome of processMessages; the builder defaults keep the -1 sentinels and zero
     * totals for any field left unset.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @Builder
    private static class ProcessMessagesResult {
        /**
         * -1 means no message was kept; sendMessage turns it into null, and real sequence numbers
         * from Math.max always replace it.
         */
        public static final long NO_MESSAGES_KEPT = -1L;
        public static final long NO_MESSAGES_SKIPPED = -1L;

        /**
         * Batches in the order they are sent; an empty list means nothing is sent in this run.
         */
        final List<BatchPutAssetPropertyValueRequest> requests;
        @Builder.Default
        final long lastSkippedSeqNumber = NO_MESSAGES_SKIPPED;
        @Builder.Default
        final long lastKeptSeqNumber = NO_MESSAGES_KEPT;
        @Builder.Default
        final long totalBytesKept = 0;
        @Builder.Default
        final int totalMessagesKept = 0;
    }
}
