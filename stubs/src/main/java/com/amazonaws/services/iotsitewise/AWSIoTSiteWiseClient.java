// Stand-in for the cloud SDK's IoT SiteWise client: records what it receives under the stub folder.
package com.amazonaws.services.iotsitewise;

import com.amazonaws.CloudStubFolder;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueRequest;
import com.amazonaws.services.iotsitewise.model.BatchPutAssetPropertyValueResult;
import com.amazonaws.services.iotsitewise.model.PutAssetPropertyValueEntry;

import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Each entry is stored as JSON in {@code iotsitewise/<n>.json}. No entry fails.
 */
class AWSIoTSiteWiseClient implements AWSIoTSiteWise {
    @Override
    public BatchPutAssetPropertyValueResult batchPutAssetPropertyValue(BatchPutAssetPropertyValueRequest request) {
        final Path dir = CloudStubFolder.resolve("iotsitewise");
        for (PutAssetPropertyValueEntry entry : request.getEntries()) {
            final long n = CloudStubFolder.reserveNext(dir, ".json");
            CloudStubFolder.writeJson(dir.resolve(n + ".json"), entry);
        }
        return new BatchPutAssetPropertyValueResult(new ArrayList<>());
    }
}
