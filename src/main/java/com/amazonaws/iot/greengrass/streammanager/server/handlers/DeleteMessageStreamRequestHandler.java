/*
 * Serves a delete: validates the request, removes the stream from the store, then removes every
 * export recorded for its name. Any failure is turned into the reply's status and message by
 * ExceptionHandler.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class DeleteMessageStreamRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;
    private final ExportManager exportManager;

    /**
     * Handles Delete Message Stream request: deletes the stream and its data, then its exports.
     *
     * @param request the DeleteMessageStreamRequest request object
     */
    public DeleteMessageStreamResponse handle(DeleteMessageStreamRequest request) {
        LOGGER.debug("Received DeleteMessageStream request, requestId {}", request.getRequestId());
        DeleteMessageStreamResponse response = new DeleteMessageStreamResponse().withRequestId(request.getRequestId());
        try {
            InputValidation.validateRequest(request);
            // If the store throws, the exports are not touched; a StreamDoesNotExistException from
            // it becomes a ResourceNotFound reply.
            store.deleteMessageStream(request.getName());
            // Runs only once the store deletion has returned without an exception.
            exportManager.deleteAllExports(request.getName());
            // Success is reported only when both removals have returned.
            response.withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while deleting message stream {}",
                        request.getName(), error);
                return null;
            });
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }
        return response;
    }
}
