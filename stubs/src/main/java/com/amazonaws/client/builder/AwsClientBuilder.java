// Stand-in for the cloud SDK's client builder base: keeps the settings; build() needs no region or credentials.
package com.amazonaws.client.builder;

import com.amazonaws.ClientConfiguration;

public abstract class AwsClientBuilder<S extends AwsClientBuilder<S, T>, T> {
    /**
     * Stored but never read: build() ignores both settings, while the SDK's builders apply them to
     * the client they build.
     */
    private ClientConfiguration clientConfiguration;
    private EndpointConfiguration endpointConfiguration;

    public S withClientConfiguration(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
        return self();
    }

    public S withEndpointConfiguration(EndpointConfiguration endpointConfiguration) {
        this.endpointConfiguration = endpointConfiguration;
        return self();
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    public abstract T build();

    /**
     * A service endpoint other than the default, with the region its requests are signed for.
     */
    public static class EndpointConfiguration {
        private final String serviceEndpoint;
        private final String signingRegion;

        public EndpointConfiguration(String serviceEndpoint, String signingRegion) {
            this.serviceEndpoint = serviceEndpoint;
            this.signingRegion = signingRegion;
        }
    }
}
