/*
 * Answers a Connect with the request id, status and error text, the protocol version for the
 * connection, the server's supported versions, its own version and a client identifier. No field
 * has a constraint, and each wither returns this for chaining.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to Connect.
 */
@Data
@NoArgsConstructor
public class ConnectResponse {
    private String requestId;
    private ResponseStatusCode status;
    private String errorMessage;
    /** The version this connection speaks. */
    private String protocolVersion;
    /**
     * Lombok's equals and hashCode cover this list as well, so two responses are equal only if
     * their version lists hold equal elements in the same order.
     */
    private List<String> supportedProtocolVersions;
    private String serverVersion;
    private String clientIdentifier;

    public ConnectResponse withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ConnectResponse withStatus(ResponseStatusCode status) {
        this.status = status;
        return this;
    }

    public ConnectResponse withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public ConnectResponse withProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /**
     * Stores the list reference as given, so changes made to it afterwards show in this response.
     */
    public ConnectResponse withSupportedProtocolVersions(List<String> supportedProtocolVersions) {
        this.supportedProtocolVersions = supportedProtocolVersions;
        return this;
    }

    public ConnectResponse withServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
        return this;
    }

    /**
     * The identifier is stored as passed; nothing here checks its form or whether it is unique.
     */
    public ConnectResponse withClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
        return this;
    }
}
