// Stand-in for the cloud SDK's S3 answer to a part upload: the part's ETag.
package com.amazonaws.services.s3.model;

import lombok.Value;

@Value
public class UploadPartResult {
    PartETag partETag;
}
