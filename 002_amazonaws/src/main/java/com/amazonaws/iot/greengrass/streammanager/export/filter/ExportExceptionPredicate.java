package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.export.LastExportState;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds back a stream whose last export failed until a backoff has passed since that attempt.
 */
public class ExportExceptionPredicate implements Predicate<ExportStream> {

    /**
     * Retryable destination failures wait two minutes; any other recorded throwable waits five.
     */
    static final Duration BACKOFF_RETRYABLE = Duration.ofMinutes(2);
    static final Duration BACKOFF_NON_RETRYABLE = Duration.ofMinutes(5);

    private static final Logger LOGGER = LogManager.getLogger();
    private final Clock clock;

    /**
     * Exclude export streams which encountered an exception upon last export attempt, if the backoff
     * time interval hasn't elapsed yet.
     * @param clock clock
     */
    public ExportExceptionPredicate(Clock clock) {
        this.clock = clock;
    }

    @Override
    public boolean test(final ExportStream exportStream) {
        final LastExportState lastExportState = exportStream.getStates();
        if (lastExportState.getThrowable() != null) {
            // Elapsed time is read from the injected clock, so tests can fix the current instant.
            Duration timeElapsed = Duration.between(lastExportState.getLastExportTime(), clock.instant());

            Duration backoffInterval = BACKOFF_NON_RETRYABLE;
            if (lastExportState.getThrowable() instanceof RetryableExportDestinationException) {
                backoffInterval = BACKOFF_RETRYABLE;
            }
            // At exactly the interval the stream passes: a retryable failure 90 seconds ago is
            // excluded, one 120 seconds ago is not.
            if (timeElapsed.compareTo(backoffInterval) < 0) {
                LOGGER.debug("Excluding export stream {} as it encountered an error in last export and the backoff "
                        + "hasn't expired yet", exportStream.getIdentifier());
                return false;
            }
        }

        // With no recorded throwable there is no backoff.
        return true;
    }
}
