/*
 * Maps exceptions from request handling to a protocol status code and message, so each handler can
 * catch everything and still return a response.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamAlreadyExistsException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamDoesNotExistException;

import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Turns an exception thrown while serving a request into the status code and message of the reply.
 */
public final class ExceptionHandler {

    /**
     * Private, so the class is used only through its static method.
     */
    private ExceptionHandler() {
    }

    /**
     * Status code and message of an error reply.
     */
    @Getter
    @AllArgsConstructor
    public static class ErrorResponse {
        private final ResponseStatusCode code;
        private final String message;
    }

    /**
     * Maps an exception to an error reply. A bad request (including a rejected update) and an
     * existing stream name give InvalidRequest, a missing stream gives ResourceNotFound; any other
     * exception gives UnknownFailure and is handed to the callback first.
     *
     * @param t            the exception
     * @param onUnexpected called with exceptions that map to no known failure, e.g. to log them
     * @return the status code and message for the reply
     */
    public static ErrorResponse handle(final Throwable t, final Function<Throwable, Void> onUnexpected) {
        // Known request errors keep their own message and skip the callback, so they are not
        // reported as unexpected.
        if (t instanceof BadRequestException || t instanceof StreamAlreadyExistsException) {
            return new ErrorResponse(ResponseStatusCode.InvalidRequest, t.getMessage());
        }
        if (t instanceof StreamDoesNotExistException) {
            return new ErrorResponse(ResponseStatusCode.ResourceNotFound, t.getMessage());
        }
        // The callback's return value is ignored; the handlers pass a lambda that logs and returns
        // null.
        onUnexpected.apply(t);
        // The message is null when the exception carries none, and it goes into the reply as it
        // is.
        return new ErrorResponse(ResponseStatusCode.UnknownFailure, t.getMessage());
    }
}
