// Stand-in for the host runtime's auth library (com.amazonaws.greengrass.authsdk): its error type.
package com.amazonaws.greengrass.authsdk;

/**
 * The auth service could not answer.
 */
public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
