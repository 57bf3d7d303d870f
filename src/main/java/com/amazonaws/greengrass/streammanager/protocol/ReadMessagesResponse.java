/*
 * Answers a read with the echoed request id, the messages read, a status code and an error text.
 * It can be built through withers or all at once by the all-args constructor.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.Message;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to ReadMessages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadMessagesResponse {
    private String requestId;
    /**
     * Field order sets the all-args constructor's parameters as requestId, messages, status,
     * errorMessage. Moving a field here reorders them for every caller.
     */
    private List<Message> messages;
    private ResponseStatusCode status;
    private String errorMessage;

    public ReadMessagesResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ReadMessagesResponse withMessages(List<Message> messages) {
        this.messages = messages;
        return this;
    }

    public ReadMessagesResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public ReadMessagesResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
