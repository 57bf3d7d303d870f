// Stand-in for the cloud SDK's IoT SiteWise error entry: the errors of one refused entry.
package com.amazonaws.services.iotsitewise.model;

import java.util.List;

import lombok.Value;

@Value
public class BatchPutAssetPropertyErrorEntry {
    String entryId;
    List<BatchPutAssetPropertyError> errors;
}
