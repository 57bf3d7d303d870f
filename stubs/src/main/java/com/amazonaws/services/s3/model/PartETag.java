// Stand-in for the cloud SDK's S3 part tag: a part number and the ETag the service gave that part.
package com.amazonaws.services.s3.model;

import java.io.Serializable;

import lombok.Value;

@Value
public class PartETag implements Serializable {
    int partNumber;
    String eTag;
}
