// Stand-in for the cloud SDK's Kinesis error KMSThrottlingException.
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonServiceException;

public class KMSThrottlingException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public KMSThrottlingException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
