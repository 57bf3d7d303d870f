/*
 * Answers a list request with the echoed request id, a status code, an error text and the stream
 * names. No field has a constraint.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to ListStreams.
 */
@Data
@NoArgsConstructor
public class ListStreamsResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;
    private List<String> streams;

    public ListStreamsResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ListStreamsResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public ListStreamsResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /**
     * Stores the caller's list, not a copy, so later changes to that list show in this response.
     */
    public ListStreamsResponse withStreams(List<String> streams) {
        this.streams = streams;
        return this;
    }
}
