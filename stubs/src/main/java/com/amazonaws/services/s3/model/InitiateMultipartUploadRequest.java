// Stand-in for the cloud SDK's S3 request that opens a multipart upload.
package com.amazonaws.services.s3.model;

import lombok.Data;

@Data
public class InitiateMultipartUploadRequest {
    private final String bucketName;
    private final String key;
    private ObjectMetadata objectMetadata;
}
