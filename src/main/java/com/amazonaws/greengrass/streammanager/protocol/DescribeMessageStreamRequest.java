/*
 * Names the stream to describe and carries the request id. The name follows the shared size and
 * pattern rules from MessageStreamDefinition.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks for the definition, storage and export status of a stream.
 */
@Data
@NoArgsConstructor
public class DescribeMessageStreamRequest {
    @NotNull
    private String requestId;
    @NotNull
    @Size(min = 1, max = MessageStreamDefinition.NAME_MAX_LENGTH)
    @Pattern(regexp = MessageStreamDefinition.NAME_PATTERN)
    private String name;

    public DescribeMessageStreamRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public DescribeMessageStreamRequest withName(String name) {
        this.name = name;
        return this;
    }
}
