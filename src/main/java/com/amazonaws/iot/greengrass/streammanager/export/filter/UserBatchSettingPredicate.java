package com.amazonaws.iot.greengrass.streammanager.export.filter;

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
 * Excludes export destinations based on the user specified batch parameters like batch size and batch interval
 */
public class UserBatchSettingPredicate implements Predicate<ExportStream> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;

    public UserBatchSettingPredicate(Store store) {
        this.store = store;
    }

    @Override
    public boolean test(ExportStream exportStream) {

        long lastUploaded = Math.max(exportStream.getStates().getLastExportedSequenceNumber(),
                exportStream.getStates().getLastSkippedSequenceNumber());
        long startSeqNum = exportStream.getOptions().getStartSequenceNumber();

        try {
            MessageInputStreamHandle readHandle = store.openMessageInputStream(exportStream.getIdentifier().getStreamName());

            // Counts from the later of the last exported or skipped number and the configured
            // start minus one; with a start of 10 and nothing sent yet (say, -1), it counts from
            // 9, so message 10 is the first one included.
            long messagesAvailable = readHandle.approximateMessagesAvailableAfter(Math.max(lastUploaded, startSeqNum - 1));
            if (messagesAvailable <= 0) {
                return false;
            }

            boolean batchSizeFulfilled = false;
            if (messagesAvailable >= exportStream.getOptions().getBatchSize()) {
                batchSizeFulfilled = true;
            }

            // With no interval set, only a full batch lets the stream through.
            if (!exportStream.getOptions().getBatchInterval().isPresent()) {
                return batchSizeFulfilled;
            }

            boolean batchIntervalFulfilled = false;
            if (exportStream.getOptions().getBatchInterval().isPresent()) {
                try {
                    // Read the first message to export, counted as above, to get the ingest timestamp
                    Instant firstIngestTime = Instant.ofEpochMilli(readHandle
                            .read(Math.max(lastUploaded, startSeqNum - 1) + 1, 1).getMessages().get(0).getIngestTime());

                    batchIntervalFulfilled = firstIngestTime.plusMillis(exportStream.getOptions().getBatchInterval().get()
                            .toMillis()).isBefore(Time.currentInstant());
                } catch (Throwable ignored) {
                    /*
                    All the messages up to the first one to export may have been deleted or trimmed away,
                    so the first message cannot be read.
                    In this case, we will assume the batch interval is fulfilled.
                    */
                    batchIntervalFulfilled = true;
                }
            }
            // Either a full batch or an expired interval is enough to export.
            return batchSizeFulfilled || batchIntervalFulfilled;

        } catch (StoreException e) {
            // A stream whose store cannot be opened is left out of this round and not retried
            // here.
            LOGGER.error("Cannot open the message stream for read. Will skip this export stream", e);
            return false;
        }
    }
}
