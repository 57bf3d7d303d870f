// Stand-in for the cloud SDK's S3 part upload request: partSize bytes of a file from fileOffset.
package com.amazonaws.services.s3.model;

import java.io.File;

import lombok.Getter;

/**
 * This stub holds only a file as the part's source, while the SDK class can also take the part's
 * bytes from an input stream.
 */
@Getter
public class UploadPartRequest {
    private File file;
    private long fileOffset;
    private String bucketName;
    private String key;
    private String uploadId;
    private int partNumber;
    private long partSize;

    public UploadPartRequest withFile(File file) {
        this.file = file;
        return this;
    }

    public UploadPartRequest withFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
        return this;
    }

    public UploadPartRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public UploadPartRequest withKey(String key) {
        this.key = key;
        return this;
    }

    public UploadPartRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public UploadPartRequest withPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public UploadPartRequest withPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }
}
