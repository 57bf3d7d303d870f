// Stand-in for the cloud SDK's Kinesis PutRecords result: one entry per record, in request order.
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private final List<PutRecordsResultEntry> records;

    public PutRecordsResult(List<PutRecordsResultEntry> records) {
        this.records = records;
    }

    /**
     * Records whose entry carries an error message.
     */
    public Integer getFailedRecordCount() {
        // The SDK reads this count from the service's response; here it is counted from the
        // entries that carry a message.
        return (int) records.stream().filter(r -> r.getErrorMessage() != null).count();
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }
}
