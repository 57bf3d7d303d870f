/*
 * Runs the export loop on a thread from longRunningPool, from start() until stop() cancels it.
 * Each pass handles pending delete events, reloads the export streams, filters them and builds one
 * uploader task per stream whose store can be opened. If there are tasks, it runs them within a
 * time bound and then sleeps if needed to stay under the bandwidth limit. If there are none, it
 * blocks on the append listener for up to maxPollingInterval. Any unexpected error ends the whole
 * process.
 */
package com.amazonaws.iot.greengrass.streammanager.export.decider;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.LifeCycle;
import com.amazonaws.iot.greengrass.streammanager.export.AWSClientFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.export.destination.DestinationContext;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.export.upload.MessageUploaderTask;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploaderTask;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Decider implements LifeCycle {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Duration maxPollingInterval;
    private final Config.ExporterConfig config;
    private final ExecutorService longRunningPool;

    private final ExportStreamProcessor exportStreamProcessor;
    private final ExportManager exportManager;
    private final UploadTaskRunner uploadTaskRunner;
    private final Store store;
    private final SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener;
    private final Clock clock;
    private final ThreadSleeper sleeper;

    /**
     * Derived from the client socket timeout and passed to every uploadTaskRunner.run call as the
     * time limit for that batch of tasks.
     */
    private final Duration awsUploadTimeUpperBound;

    /**
     * Replaced with a fresh list from exportManager on every pass; nothing else in this class
     * writes it.
     */
    private List<ExportStream> exportStreams;
    /**
     * Future of the submitted run loop; it stays null until start(), and stop() does nothing while
     * it is null.
     */
    private Future<?> running;

    /**
     * Constructor.
     * @param config Decider configuration
     * @param longRunningPool a pool to run decider.
     * @param exportStreamProcessor ExportStreamProcessor used to filter streams which need to be exported
     * @param exportManager ExportManager used to determine which streams need to be exported
     * @param uploadTaskRunner runner that executes the MessageUploaderTasks
     * @param store store
     * @param singleTokenBlockingQueueAppendListener queue that decider block on when there is no message to upload
     * @param clock clock used to measure the time spent uploading
     * @param sleeper sleeper used to sleep
     */
    public Decider(Config.ExporterConfig config, ExecutorService longRunningPool,
                   ExportStreamProcessor exportStreamProcessor, ExportManager exportManager,
                   UploadTaskRunner uploadTaskRunner, Store store,
                   SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                   Clock clock, ThreadSleeper sleeper) {
        this.config = config;
        this.longRunningPool = longRunningPool;
        this.exportStreamProcessor = exportStreamProcessor;
        this.exportManager = exportManager;
        this.uploadTaskRunner = uploadTaskRunner;
        this.store = store;
        this.singleTokenBlockingQueueAppendListener = singleTokenBlockingQueueAppendListener;
        this.clock = clock;
        this.sleeper = sleeper;
        this.awsUploadTimeUpperBound =
                AWSClientFactory.calculateAwsUploadExecutionTimeUpperBound(config.getClientSocketTimeout());
        // Config value in milliseconds; it is the longest an idle pass waits for an append before
        // it looks at the streams again.
        this.maxPollingInterval = Duration.ofMillis(config.getMaxPollingInterval());
    }

    private void run() {
        try {
            // The interrupt flag is set by stop(), whose cancel(true) interrupts this thread, so
            // the loop ends at the next check.
            while (!Thread.currentThread().isInterrupted()) {
                runOnce();
            }
            LOGGER.debug("The decider is interrupted, exiting.");
        } catch (InterruptedException e) {
            LOGGER.debug("Interrupted while running decider, exiting");
        } catch (Throwable e) {
            // Any other error kills the JVM with status 1, so the export loop cannot stop on its
            // own while the process keeps running.
            LOGGER.error("Decider encounters an unexpected error and stream manager is exiting", e);
            System.exit(1);
        }
    }

    /**
     * One pass of the loop; clock.millis() is read first, so the elapsed time used for throttling
     * covers deletes, task building and uploads.
     */
    void runOnce() throws InterruptedException {
        long startTime = clock.millis();
        // Pending deletes are handled before the stream list is fetched in the same pass.
        this.exportManager.handlePendingDeleteEvents();
        this.exportStreams = this.exportManager.getExportStreams();
        final List<ExportStream> filteredStreams = this.exportStreamProcessor.process(this.exportStreams);
        // Streams whose store cannot be opened produce an empty Optional and are dropped, so one
        // bad stream does not block the others.
        List<UploaderTask> tasks = filteredStreams.stream()
                .map(this::createMessageUploaderTask)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        if (tasks.size() == 0) {
            LOGGER.debug("There are no upload tasks.");
            // Returns once an append signals the listener or the interval runs out; the next pass
            // then re-reads the streams.
            this.singleTokenBlockingQueueAppendListener.poll(maxPollingInterval);
            return;
        }
        long totalUploadedBytesLastRun = this.uploadTaskRunner.run(tasks, awsUploadTimeUpperBound);

        long elapsedInMillis = clock.millis() - startTime;

        // Calculate if we need to sleep because we are having a bandwidth limit.
        long expectedElapsedInMillis = (totalUploadedBytesLastRun * 8) / config.getMaxBandwidthInKbps();

        // Bytes times 8 gives bits, and kilobits per second equals bits per millisecond. For
        // example, 125,000 bytes at 1000 kbps gives 1,000,000 / 1000 = 1000 ms; if the pass took
        // 400 ms, the thread sleeps 600 ms. A pass that was already slower does not sleep.
        if (expectedElapsedInMillis > elapsedInMillis) {
            sleeper.sleep(expectedElapsedInMillis - elapsedInMillis);
        }
    }

    @Override
    public void start() {
        LOGGER.info("Starting decider");
        this.running = this.longRunningPool.submit(this::run);
    }

    @Override
    public void stop() {
        LOGGER.info("Shutting down decider");
        if (this.running != null) {
            // Passing true interrupts the loop thread, so it ends through the interrupt check or
            // an InterruptedException.
            this.running.cancel(true);
            try {
                // On a cancelled future, get throws CancellationException at once; the exceptions
                // here are only logged.
                this.running.get();
            } catch (CancellationException | ExecutionException | InterruptedException e) {
                LOGGER.debug("Caught exception while stopping Decider", e);
            } finally {
                // Runs whether or not get throws, so the upload runner is always stopped once a
                // loop was started.
                uploadTaskRunner.stop();
            }
        }
    }

    /**
     * The read position is the highest of lastExported + 1, lastSkipped + 1 and the configured
     * start sequence number. For example, exported 10, skipped 14 and start 5 give 15. A
     * StoreException is logged, and the stream is skipped for this pass only.
     */
    private Optional<MessageUploaderTask> createMessageUploaderTask(ExportStream stream) {
        try {
            MessageInputStreamHandle readHandle = store.openMessageInputStream(stream.getIdentifier().getStreamName());
            final long sequenceNumberToUploadFrom = Math.max(
                    stream.getStates().getLastExportedSequenceNumber() + 1,
                    stream.getStates().getLastSkippedSequenceNumber() + 1
            );
            return Optional.of(MessageUploaderTask.builder()
                    .exportStreamIdentifier(stream.getIdentifier())
                    .readHandle(readHandle)
                    .batchSize(stream.getOptions().getBatchSize())
                    .destination(stream.getDestination())
                    .maxBatchSizeBytes(stream.getOptions().getMaxBatchSizeBytes())
                    .destinationContext(new DestinationContext(stream.getStates().getDestinationExportState(),
                                                               stream.getOptions().getStatusConfig()))
                    .sequenceNumberToUploadFrom(Math.max(
                            sequenceNumberToUploadFrom,
                            stream.getOptions().getStartSequenceNumber()
                    ))
                    .build());
        } catch (StoreException e) {
            LOGGER.error("Cannot open stream {} for read, skip exporting", stream.getIdentifier().getStreamName(), e);
            return Optional.empty();
        }
    }
}
