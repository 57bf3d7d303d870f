// Stand-in for the cloud SDK's IoT Analytics error ServiceUnavailableException.
package com.amazonaws.services.iotanalytics.model;

import com.amazonaws.AmazonServiceException;

public class ServiceUnavailableException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public ServiceUnavailableException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
