// Stand-in for the cloud SDK's IoT SiteWise error: a code and the timestamps of the values it refused.
package com.amazonaws.services.iotsitewise.model;

import java.util.List;

import lombok.Value;

@Value
public class BatchPutAssetPropertyError {
    /**
     * One of {@link BatchPutAssetPropertyValueErrorCode}, as text.
     */
    String errorCode;
    List<TimeInNanos> timestamps;
}
