// Stand-in for the cloud SDK's S3 request that drops a multipart upload and its parts.
package com.amazonaws.services.s3.model;

import lombok.Value;

/**
 * This has no setters, unlike the SDK's request, which can be changed after it is made.
 */
@Value
public class AbortMultipartUploadRequest {
    String bucketName;
    String key;
    String uploadId;
}
