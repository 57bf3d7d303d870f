// Stand-in for the cloud SDK's IoT SiteWise BatchPutAssetPropertyValue result: the entries that were refused.
package com.amazonaws.services.iotsitewise.model;

import java.util.List;

import lombok.Value;

@Value
public class BatchPutAssetPropertyValueResult {
    List<BatchPutAssetPropertyErrorEntry> errorEntries;
}
