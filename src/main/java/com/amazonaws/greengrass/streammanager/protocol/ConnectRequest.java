/*
 * Opens a connection with a request id, the client's protocol version and its alternatives, its
 * SDK version and an auth token. No field has a constraint, so validation lets any of them be
 * null.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * First request of a connection.
 */
@Data
@NoArgsConstructor
public class ConnectRequest {
    private String requestId;
    private String protocolVersion;
    /** Versions the client also speaks, tried when protocolVersion is not supported. */
    private List<String> otherSupportedProtocolVersions;
    private String sdkVersion;
    /**
     * authToken is an ordinary field, so the toString that Lombok generates prints it along with
     * the rest.
     */
    private String authToken;

    public ConnectRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ConnectRequest withProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later changes the caller makes to that
     * list show through this request.
     */
    public ConnectRequest withOtherSupportedProtocolVersions(List<String> otherSupportedProtocolVersions) {
        this.otherSupportedProtocolVersions = otherSupportedProtocolVersions;
        return this;
    }

    public ConnectRequest withSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public ConnectRequest withAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }
}
