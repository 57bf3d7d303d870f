// Stand-in for the cloud SDK's S3 object metadata: content length and user metadata.
package com.amazonaws.services.s3.model;

import java.util.Map;

import lombok.Data;

@Data
public class ObjectMetadata {
    private long contentLength;
    /**
     * This starts as null here, unlike the SDK, which starts with an empty map.
     */
    private Map<String, String> userMetadata;
}
