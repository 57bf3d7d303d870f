// Stand-in for the cloud SDK's S3 single-put request: bucket, key, the bytes to read and the metadata.
package com.amazonaws.services.s3.model;

import java.io.InputStream;

import lombok.Value;

@Value
public class PutObjectRequest {
    String bucketName;
    String key;
    InputStream inputStream;
    ObjectMetadata metadata;
}
