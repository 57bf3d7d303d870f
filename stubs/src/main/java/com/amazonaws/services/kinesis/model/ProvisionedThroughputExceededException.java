// Stand-in for the cloud SDK's Kinesis error ProvisionedThroughputExceededException.
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonServiceException;

public class ProvisionedThroughputExceededException extends AmazonServiceException {
    /**
     * The SDK exception's constructor takes only the message.
     */
    public ProvisionedThroughputExceededException(String errorMessage, int statusCode) {
        super(errorMessage, statusCode);
    }
}
