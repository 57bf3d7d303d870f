/*
 * Runs a shared list of Boolean-returning tasks together and repeatedly, on a timer whose period
 * updateInterval can only shorten. Each run submits every task through invokeAll and waits for all
 * of them, drops those that returned false, and then schedules the next run. The period starts at
 * one hour unless a constructor sets it. interval, nextRun and scheduledRun are changed under the
 * object's lock.
 */
package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.iot.greengrass.streammanager.utils.Asserts;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A basic perpetual task manager for a list of tasks.
 * The class will invoke all tasks at an interval.
 * Given an interval, there is a guarantee that the tasks will be invoked at or before that interval.
 * However, if a task is added with a shorter interval to the list, the timer will be recalculated to reflect that interval.
 */
public class PerpetualScheduledTaskManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Duration MAX_INTERVAL = Duration.ofHours(1);

    private final ScheduledExecutorService executor;
    private final Runnable runnableTask;
    // Tasks run in parallel and may remove themselves while others are added, so a concurrent list is used.
    private final List<Callable<Boolean>> taskList = new CopyOnWriteArrayList<>();
    /**
     * Handle of the pending run; it is replaced on every reschedule.
     */
    private ScheduledFuture<?> scheduledRun;
    private final Duration minInterval;
    private Duration interval = MAX_INTERVAL;
    private Instant nextRun;

    /**
     * this(...) has already scheduled a run one hour out, so scheduleNextRun cancels that run and
     * reschedules at initialInterval, which is not clamped.
     */
    PerpetualScheduledTaskManager(ScheduledExecutorService executorService, Duration minInterval,
                                  Duration initialInterval) {
        this(executorService, minInterval);
        interval = initialInterval;
        scheduleNextRun();
    }

    public PerpetualScheduledTaskManager(ScheduledExecutorService executorService,
                                         Duration minInterval) {
        executor = executorService;
        this.minInterval = minInterval;

        // A run holds a pool thread while invokeAll waits for tasks submitted to the same pool, so
        // with one thread those tasks could never start.
        Asserts.assertThis(
                executorService instanceof ThreadPoolExecutor
                    && ((ThreadPoolExecutor) executorService).getCorePoolSize() > 1,
                "Scheduled thread pool must have more than 1 thread available to run tasks"
        );

        runnableTask = () -> {
            try {
                executor.invokeAll(taskList.stream().map(r -> (Callable<Void>)() -> {
                    boolean continueNextExecution = true;
                    try {
                        LOGGER.trace("PerpetualScheduledTaskManager:: Running scheduled task");
                        // Call the method and run
                        continueNextExecution = r.call();
                    } catch (Throwable e) {
                        LOGGER.warn("Unable to run scheduled task", e);
                    }
                    // An exception leaves continueNextExecution true, so a throwing task stays in
                    // the list; only an explicit false removes it.
                    if (!continueNextExecution) {
                        taskList.remove(r);
                    }
                    return null;
                }).collect(Collectors.toList()));
            } catch (InterruptedException e) {
                LOGGER.debug("Unexpected exception while invoking all perpetual scheduled tasks.", e);
            }
            // The next run is timed from the end of this one and is scheduled even after an
            // interrupt.
            scheduleNextRun();
        };

        scheduleNextRun();
    }

    private synchronized void scheduleNextRun() {
        if (scheduledRun != null) {
            // cancel(false) lets an executing run finish; when a run calls this, it targets itself
            // and does not stop.
            scheduledRun.cancel(false);
        }
        try {
            scheduledRun = executor.schedule(runnableTask, interval.toMillis(), TimeUnit.MILLISECONDS);
            // nextRun changes only when scheduling succeeds; updateInterval compares against it.
            nextRun = Time.currentInstant().plusMillis(interval.toMillis());
        } catch (RejectedExecutionException e) {
            LOGGER.error("unable to schedule next run of the scheduled task manager", e);
        }
    }

    /**
     * Clamps to [minInterval, MAX_INTERVAL]; with minInterval 1 second, 200 ms becomes 1 second
     * and 2 hours becomes 1 hour.
     */
    private Duration boundInterval(Duration interval) {
        return Time.minOf(MAX_INTERVAL, Time.maxOf(interval, minInterval));
    }

    /**
     * Leaves the timer alone, so the task first runs at the next scheduled run.
     */
    public void schedule(Callable<Boolean> r) {
        taskList.add(r);
    }

    public void schedule(Callable<Boolean> r, Duration interval) {
        taskList.add(r);
        updateInterval(interval);
    }

    public synchronized void updateInterval(Duration newInterval) {
        if (newInterval == null) {
            return;
        }
        if (newInterval.compareTo(interval) < 0) {
            // Example: from 1 hour, a request of 10 minutes sets 5 minutes; a later 8-minute
            // request is ignored because 8 is not below 5, while 4 minutes gives 2.
            interval = boundInterval(newInterval.dividedBy(2)); // schedule twice as frequently
            LOGGER.debug("PerpetualScheduledTaskManager:: Set interval to {}", interval);

            // The pending run is replaced only if the new period would fire sooner; if nextRun is
            // 3 minutes away and the interval is now 5 minutes, the pending run is kept.
            if (Time.currentInstant().plusMillis(interval.toMillis()).isBefore(nextRun)) {
                scheduleNextRun();
            }
        }
    }

    public void shutdown() {
        ExecutorUtil.shutdown(executor, LOGGER);
    }
}
