// Stand-in for the host runtime's auth library (com.amazonaws.greengrass.authsdk): the question
// whether the process holding a token may use the service.
package com.amazonaws.greengrass.authsdk;

/**
 * Asks whether the process that presented the token is authorized.
 */
public class IsProcessAuthorizedRequest {
    private final String authToken;

    public IsProcessAuthorizedRequest(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
