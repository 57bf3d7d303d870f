// Stand-in for the cloud SDK's IoT Analytics BatchPutMessage result: the messages that were refused.
package com.amazonaws.services.iotanalytics.model;

import java.util.List;

public class BatchPutMessageResult {
    private final List<BatchPutMessageErrorEntry> batchPutMessageErrorEntries;

    public BatchPutMessageResult(List<BatchPutMessageErrorEntry> batchPutMessageErrorEntries) {
        this.batchPutMessageErrorEntries = batchPutMessageErrorEntries;
    }

    public List<BatchPutMessageErrorEntry> getBatchPutMessageErrorEntries() {
        return batchPutMessageErrorEntries;
    }
}
