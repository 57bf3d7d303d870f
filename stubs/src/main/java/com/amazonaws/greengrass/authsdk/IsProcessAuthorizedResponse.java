// Stand-in for the host runtime's auth library (com.amazonaws.greengrass.authsdk): the answer to an
// IsProcessAuthorizedRequest.
package com.amazonaws.greengrass.authsdk;

/**
 * Whether the process is authorized.
 */
public class IsProcessAuthorizedResponse {
    private final boolean authorized;

    public IsProcessAuthorizedResponse(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isAuthorized() {
        return authorized;
    }
}
