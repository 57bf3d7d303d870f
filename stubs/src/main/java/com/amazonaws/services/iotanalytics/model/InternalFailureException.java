// Stand-in for the cloud SDK's IoT Analytics error InternalFailureException.
package com.amazonaws.services.iotanalytics.model;

import com.amazonaws.AmazonServiceException;

public class InternalFailureException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public InternalFailureException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
