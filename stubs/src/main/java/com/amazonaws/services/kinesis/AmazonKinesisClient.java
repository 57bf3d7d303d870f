// Stand-in for the cloud SDK's Kinesis client: records what it receives under the stub folder.
package com.amazonaws.services.kinesis;

import com.amazonaws.CloudStubFolder;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One shard per stream: each record is stored as {@code kinesis/<stream>/<n>.bin} with its partition key in
 * {@code <n>.key}, and gets n as its sequence number. No record fails.
 */
class AmazonKinesisClient implements AmazonKinesis {
    private static final String SHARD_ID = "shardId-000000000000";

    @Override
    public PutRecordsResult putRecords(PutRecordsRequest request) {
        final Path dir = CloudStubFolder.resolve("kinesis", request.getStreamName());
        final List<PutRecordsResultEntry> entries = new ArrayList<>();
        for (PutRecordsRequestEntry record : request.getRecords()) {
            final long n = CloudStubFolder.reserveNext(dir, ".bin");
            CloudStubFolder.write(dir.resolve(n + ".key"), record.getPartitionKey().getBytes(StandardCharsets.UTF_8));
            CloudStubFolder.write(dir.resolve(n + ".bin"), CloudStubFolder.bytes(record.getData()));
            // Sequence numbers here are small counters per stream, while the service issues long
            // numeric strings.
            entries.add(new PutRecordsResultEntry(String.valueOf(n), SHARD_ID, null));
        }
        return new PutRecordsResult(entries);
    }
}
