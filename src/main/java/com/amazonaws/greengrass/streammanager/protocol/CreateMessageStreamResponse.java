/*
 * Answers a create with the echoed request id, a status code and an error text. It carries no
 * other result, and no field has a constraint.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to CreateMessageStream.
 */
@Data
@NoArgsConstructor
public class CreateMessageStreamResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;

    public CreateMessageStreamResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public CreateMessageStreamResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public CreateMessageStreamResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
