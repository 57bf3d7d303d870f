package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collector;

/**
 * Applies the input Predicate and Collector in turn to the list of streams and returns the result.
 */
public class ExportStreamProcessor {

    /**
     * Filtering runs before collecting, so a collector that picks a subset only chooses among
     * streams the predicate kept.
     */
    private final Predicate<ExportStream> predicate;
    private final Collector<ExportStream, ?, List<ExportStream>> collector;

    public ExportStreamProcessor(final Predicate<ExportStream> predicate,
                                 final Collector<ExportStream, ?, List<ExportStream>> collector) {

        this.predicate = predicate;
        this.collector = collector;
    }

    /**
     * Applies the Predicate and Collector to the input list of ExportStreams and returns the result.
     * @param exportStreams the list of streams to be processed
     * @return the processed list after applying the specified Predicate and Collector
     */
    public List<ExportStream> process(List<ExportStream> exportStreams) {
        // The input list is not modified; an empty input yields whatever the collector produces
        // for no elements.
        return exportStreams.stream()
                .filter(predicate)
                .collect(collector);
    }
}
