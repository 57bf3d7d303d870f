/*
 * Runs one round of export uploads on a fixed thread pool and returns how many bytes that round
 * exported. run picks at most pool-size tasks and hands each to runUploadTask, which marks the
 * stream in progress and submits the upload asynchronously. Each result is then passed to
 * handleUploadTaskResult on a pool thread, which records it with the export manager. Every task
 * counts down a shared latch exactly once, and run waits on that latch with a timeout. A byte
 * counter shared across threads is filled by the callbacks and drained by run.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportStreamNotExistsException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadTaskRunner {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ExecutorService executorService;
    private final int threadPoolSize;
    private final ExportManager exportManager;
    /**
     * Added to by completion callbacks on pool threads and read-and-zeroed by run, hence atomic.
     */
    private final AtomicLong totalBytesUploadedPerRun;

    /**
     * Task runner for upload task to run.
     * @param config exporter configuration.
     * @param exportManager export manager to update with the task results.
     */
    public UploadTaskRunner(final Config.ExporterConfig config, final ExportManager exportManager) {
        threadPoolSize = config.getExportThreadPoolSize();
        // The pool size also caps how many tasks one run submits.
        executorService = Executors.newFixedThreadPool(threadPoolSize);
        this.exportManager = exportManager;
        totalBytesUploadedPerRun = new AtomicLong();
    }

    /**
     * Run the tasks and wait for them to finish or for the timeout to elapse.
     *
     * @param uploaderTasks list of uploader task
     * @param timeout timeout
     * @return the total bytes exported per run
     * @throws InterruptedException the error caused from awaiting all tasks to finish
     */
    public long run(final List<UploaderTask> uploaderTasks, final Duration timeout) throws InterruptedException {
        List<UploaderTask> tasks = uploaderTasks;
        // Example: pool size 4 and 10 tasks; the list is shuffled and 4 random tasks run, while
        // the other 6 wait for a later run. The shuffle reorders the caller's list in place, so
        // that list must be modifiable.
        if (tasks.size() > threadPoolSize) {
            // here we do not want to just pick the first n tasks as we want fairness for all tasks.
            Collections.shuffle(tasks);
            tasks = tasks.subList(0, threadPoolSize);
        }

        // One count per dispatched task. With an empty task list the latch starts at zero and the
        // await returns immediately.
        final CountDownLatch latch = new CountDownLatch(tasks.size());
        tasks.forEach(t -> runUploadTask(t, latch));

        // wait for all tasks to finish unless interrupted or the timeout elapses
        boolean timedOut = !latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS);

        if (timedOut) {
            LOGGER.warn("There are export tasks that didn't finish within the poll interval");
        }

        // Zeroing here starts the next run from nothing. Bytes from tasks that finish after the
        // timeout are added later and appear in the next run's total.
        return totalBytesUploadedPerRun.getAndSet(0L);
    }

    private void runUploadTask(final UploaderTask task, final CountDownLatch latch) {
        // mark export stream in progress
        try {
            // The stream is marked in progress before its upload is submitted. If it no longer
            // exists, no result callback will ever run, so the latch is counted down here instead.
            exportManager.setToInProgress(task.getExportStreamIdentifier());
        } catch (ExportStreamNotExistsException e) {
            LOGGER.error("Cannot set the export stream to in progress", e);
            latch.countDown();
            return;
        }

        // run upload task
        CompletableFuture.supplyAsync(task::upload, executorService)
                .thenAccept(t -> handleUploadTaskResult(t, latch));
    }

    /**
     * Only a success result adds bytes; a failure is recorded without changing the counter.
     */
    private void handleUploadTaskResult(final UploadTaskResult result,
                                        final CountDownLatch latch) {
        try {
            if (result instanceof UploadTaskSuccessResult) {
                exportManager.updateUploadTaskSuccessResult((UploadTaskSuccessResult) result);
                totalBytesUploadedPerRun.addAndGet(((UploadTaskSuccessResult) result).getBytesExported());
            } else if (result instanceof UploadTaskFailureResult) {
                exportManager.updateUploadTaskFailureResult((UploadTaskFailureResult) result);
            } else {
                LOGGER.error("Unknown upload task result type {}.", result.getClass());
            }
        } catch (ExportStreamNotExistsException e) {
            LOGGER.error("Cannot update the export stream with the upload task result", e);
        } finally {
            // In finally, so the count drops even when the update throws or the result type is
            // unknown; otherwise run would wait out the full timeout.
            latch.countDown();
        }

    }

    /**
     * Close all threads running tasks.
     */
    public void stop() {
        ExecutorUtil.shutdown(executorService, LOGGER);
    }
}
