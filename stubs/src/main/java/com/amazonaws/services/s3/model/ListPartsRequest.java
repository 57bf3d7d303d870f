// Stand-in for the cloud SDK's S3 request that lists the parts of a multipart upload.
package com.amazonaws.services.s3.model;

import lombok.Value;

@Value
public class ListPartsRequest {
    String bucketName;
    String key;
    String uploadId;
}
