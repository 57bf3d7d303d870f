// Stand-in for the cloud SDK's IoT SiteWise client interface.
package com.amazonaws.services.iotsitewise;

import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueRequest;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueResult;

/**
 * The SDK interface declares many more operations than this one.
 */
public interface AWSIoTSiteWise {
    BatchPutAssetPropertyValueResult batchPutAssetPropertyValue(BatchPutAssetPropertyValueRequest request);
}
