/*
 * Names an input file URL, a target bucket and key, and optional user metadata. The three strings
 * are @NotNull, so validation rejects a task missing any of them, while the metadata may be null.
 */
package com.amazonaws.greengrass.streammanager.model;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An S3 upload task, given as the JSON payload of a message: the local file to upload (a file URL) and the
 * object to create. Serializable because it is saved in the upload state of a running multipart upload.
 */
@Data
@NoArgsConstructor
public class S3ExportTaskDefinition implements Serializable {
    /**
     * Java serialization compares this number, so changing it makes forms saved earlier fail to
     * read with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    @NotNull
    private String inputUrl;
    @NotNull
    private String bucket;
    @NotNull
    private String key;
    /**
     * Map is not Serializable itself, so serializing works only when the map stored here is, as
     * HashMap is.
     */
    private Map<String, String> userMetadata;

    public S3ExportTaskDefinition withInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
        return this;
    }

    public S3ExportTaskDefinition withBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public S3ExportTaskDefinition withKey(String key) {
        this.key = key;
        return this;
    }

    public S3ExportTaskDefinition withUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = userMetadata;
        return this;
    }
}
