// Stand-in for the cloud SDK's IoT SiteWise BatchPutAssetPropertyValue request.
package com.amazonaws.services.iotsitewise.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchPutAssetPropertyValueRequest {
    private List<PutAssetPropertyValueEntry> entries;

    public BatchPutAssetPropertyValueRequest withEntries(Collection<PutAssetPropertyValueEntry> entries) {
        // A null collection throws NullPointerException here, while the SDK stores null.
        this.entries = new ArrayList<>(entries);
        return this;
    }

    public List<PutAssetPropertyValueEntry> getEntries() {
        return entries;
    }
}
