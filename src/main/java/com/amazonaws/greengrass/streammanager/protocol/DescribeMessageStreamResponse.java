/*
 * Answers a describe with the echoed request id, a status code, an error text and the stream's
 * info. No field has a constraint.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to DescribeMessageStream.
 */
@Data
@NoArgsConstructor
public class DescribeMessageStreamResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;
    /**
     * The info object is held by reference. Lombok's equals, hashCode and toString reach into it,
     * so its own implementations of those methods affect this response's.
     */
    private MessageStreamInfo messageStreamInfo;

    public DescribeMessageStreamResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public DescribeMessageStreamResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public DescribeMessageStreamResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public DescribeMessageStreamResponse withMessageStreamInfo(MessageStreamInfo messageStreamInfo) {
        this.messageStreamInfo = messageStreamInfo;
        return this;
    }
}
