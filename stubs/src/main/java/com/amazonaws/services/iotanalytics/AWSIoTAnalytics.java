// Stand-in for the cloud SDK's IoT Analytics client interface.
package com.amazonaws.services.iotanalytics;

import com.amazonaws.services.iotanalytics.model.BatchPutMessageRequest;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageResult;

/**
 * The SDK interface declares many more operations than this one.
 */
public interface AWSIoTAnalytics {
    BatchPutMessageResult batchPutMessage(BatchPutMessageRequest request);
}
