// Stand-in for the cloud SDK's S3 answer to opening a multipart upload: its upload id.
package com.amazonaws.services.s3.model;

import lombok.Value;

@Value
public class InitiateMultipartUploadResult {
    String uploadId;
}
