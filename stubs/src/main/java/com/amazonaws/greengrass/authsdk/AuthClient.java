// Stand-in for the host runtime's auth library (com.amazonaws.greengrass.authsdk): the client of the
// host's auth service.
package com.amazonaws.greengrass.authsdk;

/**
 * Asks the host whether a process may use the service.
 */
public interface AuthClient {
    /**
     * @param request the token of the process
     * @return whether the process is authorized
     * @throws AuthException if the question cannot be answered
     */
    IsProcessAuthorizedResponse isProcessAuthorized(IsProcessAuthorizedRequest request) throws AuthException;
}
