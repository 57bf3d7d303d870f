/*
 * Serves a list request: validates it and copies the store's stream names into a new list for the
 * reply. Any exception is mapped to an error status through ExceptionHandler.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.ListStreamsRequest;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import java.util.ArrayList;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class ListStreamsRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;

    /**
     * Handles List Streams request: the names of all streams.
     *
     * @param request the ListStreamsRequest request object
     */
    public ListStreamsResponse handle(ListStreamsRequest request) {
        LOGGER.debug("Received ListStreams request, requestId {}", request.getRequestId());
        ListStreamsResponse response = new ListStreamsResponse().withRequestId(request.getRequestId());
        try {
            InputValidation.validateRequest(request);
            // The names are copied into a new ArrayList so the reply holds its own list rather
            // than the collection the store returned. The order is whatever that collection
            // iterates in.
            response.withStreams(new ArrayList<>(store.listMessageStreamNames()))
                    .withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while listing streams for request {}",
                        request.getRequestId(), error);
                // Returning null satisfies the Function<Throwable, Void> type, and the value is
                // never used.
                return null;
            });
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }
        return response;
    }
}
