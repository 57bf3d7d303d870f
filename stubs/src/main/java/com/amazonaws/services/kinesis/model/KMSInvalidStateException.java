// Stand-in for the cloud SDK's Kinesis error KMSInvalidStateException.
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonServiceException;

public class KMSInvalidStateException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public KMSInvalidStateException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
