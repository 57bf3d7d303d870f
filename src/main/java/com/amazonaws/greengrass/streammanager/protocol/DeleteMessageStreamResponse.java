/*
 * Answers a delete with the echoed request id, a status code and an error text. Like the other
 * responses here, it has no constraints and its withers return this.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to DeleteMessageStream.
 */
@Data
@NoArgsConstructor
public class DeleteMessageStreamResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;

    public DeleteMessageStreamResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public DeleteMessageStreamResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public DeleteMessageStreamResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
