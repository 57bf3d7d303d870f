/*
 * Carries an append: the caller's request id, the target stream name and the raw payload bytes. It
 * is built by chaining withers and checked through its constraint annotations.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Appends a message to a stream.
 */
@Data
@NoArgsConstructor
public class AppendMessageRequest {
    @NotNull
    private String requestId;
    /**
     * The name must be 1 to NAME_MAX_LENGTH characters and must match NAME_PATTERN as a whole,
     * both taken from MessageStreamDefinition, so every request that names a stream checks the
     * same rule.
     */
    @NotNull
    @Size(min = 1, max = MessageStreamDefinition.NAME_MAX_LENGTH)
    @Pattern(regexp = MessageStreamDefinition.NAME_PATTERN)
    private String name;
    @NotNull
    private byte[] payload;

    public AppendMessageRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public AppendMessageRequest withName(String name) {
        this.name = name;
        return this;
    }

    public AppendMessageRequest withPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }
}
