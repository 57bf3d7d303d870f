// Stand-in for the cloud SDK's Kinesis per-record result: where the record landed, or why it failed.
package com.amazonaws.services.kinesis.model;

import lombok.Value;

@Value
public class PutRecordsResultEntry {
    String sequenceNumber;
    String shardId;
    /**
     * The SDK entry also carries an error code beside the message.
     */
    String errorMessage;
}
