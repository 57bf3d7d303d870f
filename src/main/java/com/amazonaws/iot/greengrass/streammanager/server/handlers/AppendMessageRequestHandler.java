/*
 * Serves an append: validates the request, lets every export destination of the named stream vet
 * the payload, writes the payload to the stream's output in the store, then wakes the listeners
 * registered for that stream with the new sequence number. Any exception becomes an error status
 * and message through ExceptionHandler, so handle always returns a response.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.AppendMessageRequest;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class AppendMessageRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final ExportManager exportManager;
    /**
     * Held for the append path; the bytes-uploaded metrics are scheduled by the export manager.
     */
    private final TelemetryManager telemetryManager;

    /**
     * Handles Append Message request: each export destination of the stream checks the payload,
     * the message is appended, and the listeners waiting on the stream (reads, the exporter) are
     * told its sequence number.
     *
     * @param request the AppendMessageRequest request object
     */
    public AppendMessageResponse handle(AppendMessageRequest request) {
        LOGGER.debug("Received AppendMessage request, requestId {}", request.getRequestId());
        AppendMessageResponse response = new AppendMessageResponse().withRequestId(request.getRequestId());
        try {
            InputValidation.validateRequest(request);
            // Destinations check the payload before the write, so a payload that any one of them
            // rejects is never stored; when the list is empty, nothing is checked.
            for (ExportStream exportStream : exportManager.listExportStreams(request.getName())) {
                exportStream.getDestination().validateRequestPayload(request.getPayload());
            }
            long sequenceNumber = store.openMessageOutputStream(request.getName()).write(request.getPayload());
            // Listeners are told only after the write has returned its sequence number, so a woken
            // reader finds the message already in the store.
            appendEventListenerRegistry.notifyListeners(request.getName(), sequenceNumber);
            // On success the error message is set to an empty string rather than left unset.
            response.withSequenceNumber(sequenceNumber).withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while appending to message stream {}",
                        request.getName(), error);
                return null;
            });
            // On failure the sequence number stays unset and only the status and message are
            // filled.
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }
        return response;
    }
}
