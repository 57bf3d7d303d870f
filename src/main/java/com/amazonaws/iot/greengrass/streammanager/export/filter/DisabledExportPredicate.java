/*
 * Keeps an export stream only when its options do not mark it disabled; a disabled stream yields
 * false after a debug log naming its export identifier and stream name.
 */
package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;

import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disables an export destination according to the config
 */
public class DisabledExportPredicate implements Predicate<ExportStream> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public boolean test(ExportStream exportStream) {

        if (exportStream.getOptions().isDisabled()) {
            LOGGER.debug("Skipping export destination {} for stream {} as it is disabled in config",
                    exportStream.getIdentifier().getExportIdentifier(), exportStream.getIdentifier().getStreamName());
            // False drops this destination for a filter that keeps true results; nothing else is
            // changed.
            return false;
        }
        return true;
    }
}
