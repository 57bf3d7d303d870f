// Stand-in for the cloud SDK's IoT Analytics client: records what it receives under the stub folder.
package com.amazonaws.services.iotanalytics;

import com.amazonaws.CloudStubFolder;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageRequest;
import com.amazonaws.services.iotanalytics.model.BatchPutMessageResult;
import com.amazonaws.services.iotanalytics.model.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Each message is stored as {@code iotanalytics/<channel>/<n>.bin} with its message id in {@code <n>.id}.
 * No message fails.
 */
class AWSIoTAnalyticsClient implements AWSIoTAnalytics {
    @Override
    public BatchPutMessageResult batchPutMessage(BatchPutMessageRequest request) {
        final Path dir = CloudStubFolder.resolve("iotanalytics", request.getChannelName());
        for (Message message : request.getMessages()) {
            final long n = CloudStubFolder.reserveNext(dir, ".bin");
            CloudStubFolder.write(dir.resolve(n + ".id"), message.getMessageId().getBytes(StandardCharsets.UTF_8));
            CloudStubFolder.write(dir.resolve(n + ".bin"), CloudStubFolder.bytes(message.getPayload()));
        }
        return new BatchPutMessageResult(new ArrayList<>());
    }
}
