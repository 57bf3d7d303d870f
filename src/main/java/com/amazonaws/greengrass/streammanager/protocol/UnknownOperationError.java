/*
 * Answers an operation the server does not know with the echoed request id, a status code and an
 * error text. No field has a constraint.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to an operation the server does not know.
 */
@Data
@NoArgsConstructor
public class UnknownOperationError {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;

    public UnknownOperationError withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public UnknownOperationError withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public UnknownOperationError withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
