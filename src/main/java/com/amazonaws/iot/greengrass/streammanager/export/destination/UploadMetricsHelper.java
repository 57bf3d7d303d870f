/*
 * Derives upload metrics from a message batch: the total payload bytes and the last sequence
 * number.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;

import java.util.List;

public final class UploadMetricsHelper {
    private UploadMetricsHelper() {
    }

    public static long getTotalBytesUploaded(List<Message> messages) {
        // An empty list sums to 0.
        return messages.stream().map(m -> m.getPayload().length).reduce(0, Integer::sum);
    }

    public static long getLastExportedSequenceNumber(List<Message> messages) {
        // Uses the final element, so an empty list throws IndexOutOfBoundsException.
        return messages.get(messages.size() - 1).getSequenceNumber();
    }
}
