// Stand-in for the cloud SDK's Kinesis client interface.
package com.amazonaws.services.kinesis;

import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

/**
 * The SDK interface declares many more operations than this one.
 */
public interface AmazonKinesis {
    PutRecordsResult putRecords(PutRecordsRequest request);
}
