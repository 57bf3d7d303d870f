/*
 * Replaces a stream's definition, and @NotNull requires both the request id and the new
 * definition.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replaces the definition of a stream.
 */
@Data
@NoArgsConstructor
public class UpdateMessageStreamRequest {
    @NotNull
    private String requestId;
    /**
     * Only null is checked here. Validation then walks into the definition because its class lies
     * in the model package, so the definition's own constraints also apply.
     */
    @NotNull
    private MessageStreamDefinition definition;

    public UpdateMessageStreamRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public UpdateMessageStreamRequest withDefinition(MessageStreamDefinition definition) {
        this.definition = definition;
        return this;
    }
}
