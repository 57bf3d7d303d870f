// Stand-in for the cloud SDK's service error: the service answered a request with an error status.
package com.amazonaws;

/**
 * Extends RuntimeException directly, unlike the SDK, where it subclasses SdkClientException.
 */
public class AmazonServiceException extends RuntimeException {
    private final String errorMessage;
    private final int statusCode;

    public AmazonServiceException(String errorMessage, int statusCode) {
        super(errorMessage + " (Status Code: " + statusCode + ")");
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
