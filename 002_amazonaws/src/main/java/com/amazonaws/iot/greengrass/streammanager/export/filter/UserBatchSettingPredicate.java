package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.time.Instant;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The algorithm for cloud exporter is like this:
 * 1. select the export stream with highest priority
 * 2. take batchSize, and if batchInterval, the delta between received time of first message in this batch and current time
 *
 * this predicate implements step 2.
 */
public class UserBatchSettingPredicate implements Predicate<ExportStream> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;

    public UserBatchSettingPredicate(final Store store) {
        this.store = store;
    }

    /**
     * includes streams for which,
     * 1. batchInterval is not set and batchSize of unprocessed messages available
     * 2. batchInterval is set and one of batchSize or batchInterval is satisfied
     */
    @Override
    public boolean test(final ExportStream exportStream) {
        final long lastUploaded = exportStream.getStates().getLastExportedSequenceNumber();
        try {
            final MessageInputStreamHandle readHandle =
                    store.openMessageInputStream(exportStream.getIdentifier().getStreamName());
            // Counts messages after the last exported sequence number; with none, batch settings
            // never matter.
            final long messagesAvailable = readHandle.approximateMessagesAvailableAfter(lastUploaded);
            // check messages available
            if (messagesAvailable <= 0) {
                return false;
            }
            // check batchSize
            boolean batchSizeFulfilled = false;
            // With batchSize 100, 120 waiting messages pass; with 40 waiting, the result depends
            // on batchInterval.
            if (messagesAvailable >= exportStream.getOptions().getBatchSize()) {
                batchSizeFulfilled = true;
            }
            // return true for batchSize
            if (!exportStream.getOptions().getBatchInterval().isPresent()) {
                // Without a batch interval only a full batch releases the stream, so a short batch
                // waits for more messages.
                return batchSizeFulfilled;
            }
            // check batchInterval
            boolean batchIntervalFulfilled = false;
            if (exportStream.getOptions().getBatchInterval().isPresent()) {
                try {
                    // The oldest unexported message is at lastUploaded + 1, and its ingest time
                    // starts the interval.
                    Message firstMessage = readHandle.read(lastUploaded + 1, 1).getMessages().get(0);
                    Instant firstMessageReceivedTime = Instant.ofEpochMilli(firstMessage.getIngestTime());

                    // With ingest at t and a 30 second interval, this passes only once now is
                    // strictly after t plus 30 seconds.
                    batchIntervalFulfilled = firstMessageReceivedTime.plusMillis(exportStream.getOptions()
                            .getBatchInterval().get().toMillis()).isBefore(Time.currentInstant());
                } catch(Throwable ignored) {
                    // if unable to read the first message, that would mean either the message was purged out
                    // due to time based retention policy, which would happen only after the batchInterval anyway,
                    // so return batchIntervalFulfilled = true
                    // or there are no messages more recent than lastUploaded, meaning batchSizeFulfilled would be false
                    // too, so the result of this predicate would always be false, so again it does not matter what we
                    // return for batchIntervalFulfilled, returning true for convenience.
                    batchIntervalFulfilled = true;
                }
            }
            return (batchSizeFulfilled || batchIntervalFulfilled);
        } catch (StoreException e) {
            LOGGER.error("Cannot open the message stream for read. Will skip this export stream", e);
            // A stream that cannot be opened is skipped this round rather than failing the whole
            // filter.
            return false;
        }
    }
}
