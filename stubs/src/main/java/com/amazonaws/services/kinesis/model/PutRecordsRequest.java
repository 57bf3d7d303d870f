// Stand-in for the cloud SDK's Kinesis PutRecords request.
package com.amazonaws.services.kinesis.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutRecordsRequest {
    private String streamName;
    private List<PutRecordsRequestEntry> records;

    public PutRecordsRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public PutRecordsRequest withRecords(Collection<PutRecordsRequestEntry> records) {
        // A null collection throws NullPointerException here, while the SDK stores null.
        this.records = new ArrayList<>(records);
        return this;
    }

    public String getStreamName() {
        return streamName;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }
}
