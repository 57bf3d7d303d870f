// Stand-in for the host runtime's auth library (com.amazonaws.greengrass.authsdk): the client that
// asks the host's auth service at a host and port. The host is not here, so this one opens no
// connection and decides from the request alone.
package com.amazonaws.greengrass.authsdk;

/**
 * Authorizes every request that carries a non-empty token and refuses one with an empty or no
 * token.
 */
public class DefaultAuthClient implements AuthClient {
    /**
     * @param host host of the auth service (not contacted)
     * @param port port of the auth service (not contacted)
     */
    public DefaultAuthClient(String host, int port) {
        // Nothing to connect to: the answer comes from the request.
    }

    @Override
    public IsProcessAuthorizedResponse isProcessAuthorized(IsProcessAuthorizedRequest request) {
        final String token = request.getAuthToken();
        return new IsProcessAuthorizedResponse(token != null && !token.isEmpty());
    }
}
