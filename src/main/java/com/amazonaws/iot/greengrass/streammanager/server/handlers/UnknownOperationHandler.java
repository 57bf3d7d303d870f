/*
 * Builds the reply for an operation the server does not recognize: an UnknownOperationError with
 * the request's id, status UnknownOperation and the given message, keeping no state and only
 * logging the request id.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.TraceableRequest;
import com.amazonaws.greengrass.streammanager.protocol.UnknownOperationError;

import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NoArgsConstructor
public class UnknownOperationHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructs a response for unknown operation error.
     *
     * @param request the request object
     * @param errorMessage the error message
     */
    public UnknownOperationError handle(TraceableRequest request, String errorMessage) {
        LOGGER.debug("Received unknown operation, requestId {}", request.getRequestId());
        // The request must not be null, since its id is read both for the log and for the reply.
        return new UnknownOperationError()
                .withRequestId(request.getRequestId())
                .withStatus(ResponseStatusCode.UnknownOperation)
                .withErrorMessage(errorMessage);
    }
}
