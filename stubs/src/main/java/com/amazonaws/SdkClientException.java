// Stand-in for the cloud SDK's client-side error: the call failed on this side (here: the stand-in folder).
package com.amazonaws;

public class SdkClientException extends RuntimeException {
    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
