/*
 * Answers an update with the echoed request id, a status code and an error text. It carries no
 * other result, and no field has a constraint.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to UpdateMessageStream.
 */
@Data
@NoArgsConstructor
public class UpdateMessageStreamResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;

    public UpdateMessageStreamResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public UpdateMessageStreamResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public UpdateMessageStreamResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
