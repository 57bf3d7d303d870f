package com.amazonaws.iot.greengrass.streammanager.export.decider;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.LifeCycle;
import com.amazonaws.iot.greengrass.streammanager.export.AWSClientFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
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

    // Longest wait for new messages before the decider wakes up to re-evaluate the export states.
    private static final Duration MAX_POLLING_INTERVAL = Duration.ofMinutes(10);

    private final Config.ExporterConfig config;
    private final ExecutorService longRunningPool;
    private final ExportStreamProcessor exportStreamProcessor;
    private final ExportManager exportManager;
    private final UploadTaskRunner uploadTaskRunner;
    private final Store store;
    private final SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener;

    private List<ExportStream> exportStreams;
    private final Clock clock;
    private final ThreadSleeper sleeper;
    private final Duration awsUploadTimeUpperBound;

    private Future<?> running;

    /**
     * Inject dependencies to Decider.
     * @param config export config
     * @param longRunningPool long running threadpool service
     * @param exportStreamProcessor processor for rearranging the export streams
     * @param exportManager manager for all export streams
     * @param uploadTaskRunner uploader task running engine
     * @param store message store
     * @param singleTokenBlockingQueueAppendListener listener for new message persisted
     * @param clock clock
     * @param sleeper thread sleeper
     */
    public Decider(
            Config.ExporterConfig config,
            ExecutorService longRunningPool,
            ExportStreamProcessor exportStreamProcessor,
            ExportManager exportManager,
            UploadTaskRunner uploadTaskRunner,
            Store store,
            SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
            Clock clock,
            ThreadSleeper sleeper) {
        this.config = config;
        this.longRunningPool = longRunningPool;
        this.exportStreamProcessor = exportStreamProcessor;
        this.exportManager = exportManager;
        this.uploadTaskRunner = uploadTaskRunner;
        this.store = store;
        this.singleTokenBlockingQueueAppendListener = singleTokenBlockingQueueAppendListener;
        this.clock = clock;
        this.sleeper = sleeper;
        // Computed once from the socket timeout; it bounds how long each round of uploads may run.
        this.awsUploadTimeUpperBound = AWSClientFactory.calculateAwsUploadExecutionTimeUpperBound(
                config.getClientSocketTimeout());
    }

    /**
     * The infinite loop of decider thread.
     */
    private void run() {
        try {
            // Cancelling the future interrupts this thread; the flag is checked between rounds,
            // and an interrupt during a wait arrives as InterruptedException.
            while (!Thread.currentThread().isInterrupted()) {
                runOnce();
            }
            LOGGER.debug("The decider is interrupted, exiting.");
        } catch (InterruptedException e) {
            LOGGER.debug("Interrupted while running decider, exiting");
        } catch (Throwable e) {
            LOGGER.error("Decider encounters an unexpected error and stream manager is exiting", e);
            System.exit(1);
        }
    }

    /**
     * Runs one round of the decider: creates upload tasks for the export streams and runs them,
     * or waits for new messages when there is nothing to upload.
     *
     * @throws InterruptedException when interrupted while waiting or sleeping
     */
    void runOnce() throws InterruptedException {
        long startTime = clock.millis();

        // The list is re-read every round, so streams added or removed since the last round take
        // effect here.
        exportStreams = exportManager.getExportStreams();

        List<ExportStream> filteredStreams = exportStreamProcessor.process(exportStreams);

        // Streams whose store handle cannot be opened come back empty and are dropped, so one bad
        // stream does not block the others.
        List<UploaderTask> tasks = filteredStreams.stream()
                .map(this::createMessageUploaderTask)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        if (tasks.size() == 0) {
            LOGGER.debug("There are no upload tasks.");
            // With nothing to upload, the thread blocks until an append is signalled or the
            // interval passes, so the loop does not spin.
            singleTokenBlockingQueueAppendListener.poll(MAX_POLLING_INTERVAL);
            return;
        }

        long totalUploadedBytesLastRun =
            uploadTaskRunner.run(tasks, awsUploadTimeUpperBound);

        // potentially sleep to enforce configured bandwidth
        long elapsedInMillis = clock.millis() - startTime;
        // Bytes times 8 gives kilobits; dividing kilobits by kilobits per second would give
        // seconds, yet this reads it as milliseconds. Example: 125,000 bytes at 1,000 kbps gives
        // 1,000. A zero bandwidth setting throws ArithmeticException here.
        long expectedElapsedInMillis = totalUploadedBytesLastRun * 8 / config.getMaxBandwidthInKbps();
        // Sleeps only when the round finished faster than the bandwidth allows, so a slow upload
        // is never delayed further.
        if (expectedElapsedInMillis > elapsedInMillis) {
            sleeper.sleep(expectedElapsedInMillis - elapsedInMillis);
        }
    }

    @Override
    public void start() {
        LOGGER.info("Starting decider");
        running = longRunningPool.submit(this::run);
    }

    @Override
    public void stop() {
        LOGGER.info("Shutting down decider");
        // Calling stop before start does nothing, and the upload runner is left running.
        if (running != null) {
            // Interrupts the decider thread, then waits for it to exit before the upload runner is
            // stopped.
            running.cancel(true);
            try {
                running.get();
            } catch (CancellationException | ExecutionException | InterruptedException e) {
                LOGGER.debug("Caught exception while stopping Decider", e);
            } finally {
                // Runs even when the wait fails, so the upload runner is always stopped once the
                // decider was started.
                uploadTaskRunner.stop();
            }
        }
    }

    private Optional<MessageUploaderTask> createMessageUploaderTask(ExportStream s) {
        try {
            MessageInputStreamHandle readHandle = store.openMessageInputStream(s.getIdentifier().getStreamName());
            return Optional.of(MessageUploaderTask.builder()
                    .exportStreamIdentifier(s.getIdentifier())
                    .readHandle(readHandle)
                    .batchSize(s.getOptions().getBatchSize())
                    .destination(s.getDestination())
                    .maxBatchSizeBytes(s.getOptions().getMaxBatchSizeBytes())
                    .lastUploadedSequenceNumber(s.getStates().getLastExportedSequenceNumber())
                    .build());
        } catch (StoreException e) {
            LOGGER.error("Cannot open stream {} for read, skip exporting", s.getIdentifier().getStreamName(), e);
            return Optional.empty();
        }
    }
}
