/*
 * Holds only the request id, which @NotNull requires, because listing streams takes no other
 * argument.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks for the names of all streams.
 */
@Data
@NoArgsConstructor
public class ListStreamsRequest {
    @NotNull
    private String requestId;

    public ListStreamsRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
}
