/*
 * Retries deletion callables on a fixed-delay sweep and passes delete notifications to stream
 * listeners, with both kinds of work running on one scheduled executor. A caller registers a task
 * with its stream name and the base sequence number of its segment. Each sweep calls every
 * registered task, uses up one retry, and drops the task once it returns true or its retries reach
 * zero. Notifications are handed to the same executor, so the caller never runs the listeners.
 * shutdown passes the executor to ExecutorUtil.
 */
package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A basic task manager for a list of deletion tasks.
 */
public class DeletionTaskManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ScheduledExecutorService executor;
    /**
     * The map is keyed by the callable itself, so scheduling the same callable again replaces its
     * info and resets its retries. A concurrent map lets scheduleDeletion add tasks while a sweep
     * is iterating.
     */
    private final Map<Callable<Boolean>, DeletionTaskInfo> taskMap = new ConcurrentHashMap<>();
    private final int retryCount;
    private final DeleteMessagesListenerRegistry deleteMessagesListenerRegistry;

    public DeletionTaskManager(ScheduledExecutorService executorService, long delay, TimeUnit timeUnit,
                               int retryCount, DeleteMessagesListenerRegistry deleteMessagesListenerRegistry) {
        this.executor = executorService;
        this.retryCount = retryCount;
        this.deleteMessagesListenerRegistry = deleteMessagesListenerRegistry;
        // The initial delay of 0 starts the first sweep right away; each later sweep starts delay
        // after the previous one finishes.
        executorService.scheduleWithFixedDelay(() -> {
            for (Map.Entry<Callable<Boolean>, DeletionTaskInfo> r : taskMap.entrySet()) {
                boolean callSuccess = false;
                try {
                    LOGGER.debug("DeletionTaskManager:: Running deletion task for stream {}",
                            r.getValue().streamName);
                    // A thrown exception leaves callSuccess false, so it counts as a failed
                    // attempt just like a false return.
                    callSuccess = r.getKey().call();
                } catch (Throwable e) {
                    LOGGER.warn("Unable to run task for stream {} segment starting at {}.",
                            r.getValue().streamName, r.getValue().baseSeqNum, e);
                }

                // Deduct 1 from retry count and remove if task ran successfully or if retry count is 0
                r.getValue().retryCount--;
                // Example: with retryCount 3 and a task that keeps failing, the count goes 2, 1, 0
                // and the task is removed after its third attempt.
                if (callSuccess || r.getValue().retryCount == 0) {
                    taskMap.remove(r.getKey());
                    if (!callSuccess && r.getValue().retryCount == 0) {
                        LOGGER.warn("Deletion task removed because all retries were exhausted for stream {} segment"
                                + " starting at {}", r.getValue().streamName, r.getValue().baseSeqNum);
                    }
                }
            }
        }, 0, delay, timeUnit);
    }

    /**
     * Nothing runs here; a sweep picks the task up on a later pass.
     */
    public void scheduleDeletion(Callable<Boolean> r, long baseSeqNum, String streamName) {
        // Store the callback of the task
        taskMap.put(r, new DeletionTaskInfo(streamName, baseSeqNum, retryCount));
    }

    /**
     * Tells the listeners of a stream, on the executor and not in the caller's thread, that its
     * messages before oldestSeqNum were deleted.
     */
    public void scheduleNotifyDeleteMessagesEventsRightNow(long oldestSeqNum, String streamName, String reason) {
        // Any throwable from the listeners is caught and logged with the stream name, since
        // nothing waits on the result of this task.
        executor.execute(() -> {
            try {
                deleteMessagesListenerRegistry.notifyListeners(streamName, oldestSeqNum, reason);
            } catch (Throwable e) {
                LOGGER.warn("Unable to notify the delete listeners of stream {}", streamName, e);
            }
        });
    }

    public void shutdown() {
        ExecutorUtil.shutdown(executor, LOGGER);
    }

    /**
     * Bookkeeping for one task; retryCount is mutable because each sweep decrements it in place.
     */
    @AllArgsConstructor
    private static class DeletionTaskInfo {
        private final String streamName;
        private final long baseSeqNum;
        private int retryCount;
    }
}
