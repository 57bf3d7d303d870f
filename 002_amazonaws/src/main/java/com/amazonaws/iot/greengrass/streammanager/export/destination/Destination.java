package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;

import java.util.List;

/**
 * A sink for batches of stored messages. A RetryableExportDestinationException marks a failure
 * worth retrying, unlike a plain ExportDestinationException.
 */
public interface Destination {
    /**
     * Send message to destination.
     *
     * Note: This call is expected to block until it is able to send the message without exception or not able to.
     *
     * @param messages message to be exported
     * @throws ExportDestinationException exception from exporter
     */
    void sendMessage(List<Message> messages) throws ExportDestinationException;
}
