/*
 * Holds an export stream back after a failed export until a backoff interval has passed since its
 * last failed upload time. The interval is chosen by the type of the recorded throwable, and the
 * current time comes from the injected clock. A stream with no recorded throwable, or one whose
 * throwable is a skip-message exception, always passes.
 */
package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.SkipMessageExportException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.export.LastExportState;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Excludes export destinations that have thrown an exception from
 * being exported to in the current batch.
 */
public class ExportExceptionPredicate implements Predicate<ExportStream> {
    private final Duration backOffRetryable;
    private final Duration backOffNonRetryable;
    private static final Logger LOGGER = LogManager.getLogger();
    private final Clock clock;

    public ExportExceptionPredicate(Clock clock, Config.ExporterConfig config) {
        this.clock = clock;
        // Both intervals are read from the config once, in milliseconds, so later config changes
        // do not reach an existing predicate.
        this.backOffRetryable = Duration.ofMillis(config.getBackOffRetryableInterval());
        this.backOffNonRetryable = Duration.ofMillis(config.getBackOffNonRetryableInterval());
    }

    @Override
    public boolean test(ExportStream exportStream) {
        LastExportState lastExportState = exportStream.getStates();

        if (lastExportState.getThrowable() != null) {

            // Returns before the failure time is read, so a skip-message failure never waits out a
            // backoff.
            if (lastExportState.getThrowable() instanceof SkipMessageExportException) {
                return true;
            }

            Duration timeElapsed = Duration.between(lastExportState.getLastFailedUploadTime(), clock.instant());

            // Every throwable that is not a retryable destination exception gets the non-retryable
            // interval.
            Duration backoffInterval = backOffNonRetryable;
            if (lastExportState.getThrowable() instanceof RetryableExportDestinationException) {
                backoffInterval = backOffRetryable;
            }

            // For example, a 5000 ms retryable backoff with a failure 3 s ago excludes the stream;
            // at exactly 5 s elapsed compareTo gives 0 and the stream is kept.
            if (timeElapsed.compareTo(backoffInterval) < 0) {
                LOGGER.debug("Excluding export stream {} as it encountered an error in last export and the backoff "
                        + "hasn't expired yet", exportStream.getIdentifier());
                return false;
            }
        }
        return true;
    }
}
