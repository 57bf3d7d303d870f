// Stand-in for the cloud SDK's S3 request that joins the parts of a multipart upload into the object.
package com.amazonaws.services.s3.model;

import java.util.List;

import lombok.Value;

@Value
public class CompleteMultipartUploadRequest {
    String bucketName;
    String key;
    String uploadId;
    List<PartETag> partETags;
}
