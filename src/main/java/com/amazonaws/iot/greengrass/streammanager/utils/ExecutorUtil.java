/*
 * Stops an executor in two stages: an orderly shutdown with a bounded wait, then an interrupting
 * shutdownNow if tasks outlast the wait or the caller is interrupted. Callers pass their own
 * logger so the warnings appear under the caller's name.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Shuts down executors the same way everywhere.
 */
public final class ExecutorUtil {
    /**
     * The longest the orderly wait can block the caller.
     */
    private static final long TERMINATION_WAIT_SECONDS = 5;

    private ExecutorUtil() {
    }

    /**
     * Stops the executor from taking new tasks, drops scheduled runs that are not due yet, and waits
     * a few seconds for the running ones; tasks still running after that are interrupted. An interrupt of the calling thread cuts the wait
     * short and is kept on the thread.
     *
     * @param executor the executor to stop
     * @param logger   the caller's logger
     */
    public static void shutdown(ExecutorService executor, Logger logger) {
        // By default a ScheduledThreadPoolExecutor still runs delayed tasks after shutdown, so a
        // task scheduled minutes ahead would make every wait time out.
        if (executor instanceof ScheduledThreadPoolExecutor) {
            // Runs only queued for later are dropped: the wait below is for the running ones.
            ((ScheduledThreadPoolExecutor) executor).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(TERMINATION_WAIT_SECONDS, TimeUnit.SECONDS)) {
                logger.warn("Executor did not stop within {} seconds, interrupting its tasks",
                        TERMINATION_WAIT_SECONDS);
                // shutdownNow interrupts running tasks and returns the queued ones, which are
                // dropped here; it does not wait for them to end.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for the executor to stop");
            executor.shutdownNow();
            // Restoring the interrupt flag lets the caller's own code still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
