/*
 * Asks for a stream to be created from a full definition, with a request id; @NotNull requires
 * both.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Creates a stream.
 */
@Data
@NoArgsConstructor
public class CreateMessageStreamRequest {
    @NotNull
    private String requestId;
    /**
     * Only null is checked here. Validation then walks into the definition, because its class lies
     * under the model package, and applies that class's own field constraints.
     */
    @NotNull
    private MessageStreamDefinition definition;

    public CreateMessageStreamRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public CreateMessageStreamRequest withDefinition(MessageStreamDefinition definition) {
        this.definition = definition;
        return this;
    }
}
