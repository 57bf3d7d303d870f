// Stand-in for the cloud SDK's IoT Analytics error ThrottlingException.
package com.amazonaws.services.iotanalytics.model;

import com.amazonaws.AmazonServiceException;

public class ThrottlingException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public ThrottlingException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
