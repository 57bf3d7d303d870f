// Stand-in for the cloud SDK's client settings; the stand-in clients open no connection, so they are only kept.
package com.amazonaws;

public class ClientConfiguration {
    /**
     * Timeouts start at 0 and are never read, unlike the SDK's non-zero defaults.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private String userAgentPrefix;

    public ClientConfiguration withConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public ClientConfiguration withSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public ClientConfiguration withUserAgentPrefix(String userAgentPrefix) {
        this.userAgentPrefix = userAgentPrefix;
        return this;
    }
}
