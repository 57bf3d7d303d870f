/*
 * Holds only a request id, with a chaining wither and Lombok accessors, so any request can be
 * represented just by that id.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Any request, read only for its id (to answer an operation the server does not know).
 */
@Data
@NoArgsConstructor
public class TraceableRequest {
    private String requestId;

    public TraceableRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
}
