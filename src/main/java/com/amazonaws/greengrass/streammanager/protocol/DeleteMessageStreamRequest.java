/*
 * Names the stream to delete and carries the request id. The name follows the same size and
 * pattern rules as the other requests that name a stream.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deletes a stream and its exports.
 */
@Data
@NoArgsConstructor
public class DeleteMessageStreamRequest {
    @NotNull
    private String requestId;
    @NotNull
    @Size(min = 1, max = MessageStreamDefinition.NAME_MAX_LENGTH)
    @Pattern(regexp = MessageStreamDefinition.NAME_PATTERN)
    private String name;

    public DeleteMessageStreamRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public DeleteMessageStreamRequest withName(String name) {
        this.name = name;
        return this;
    }
}
