/*
 * Answers an append with the echoed request id, a status code, an optional error text and the
 * sequence number. Each wither returns this, so a response is built in one chain.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to AppendMessage.
 */
@Data
@NoArgsConstructor
public class AppendMessageResponse {
    /**
     * No field here has a constraint, so validation accepts a response whose fields are all null.
     */
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;
    /** Sequence number given to the appended message. */
    private Long sequenceNumber;

    public AppendMessageResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public AppendMessageResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public AppendMessageResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public AppendMessageResponse withSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }
}
