// Stand-in for the cloud SDK's S3 client builder.
package com.amazonaws.services.s3;

import com.amazonaws.client.builder.AwsClientBuilder;

public final class AmazonS3ClientBuilder extends AwsClientBuilder<AmazonS3ClientBuilder, AmazonS3> {
    private AmazonS3ClientBuilder() {
    }

    public static AmazonS3ClientBuilder standard() {
        return new AmazonS3ClientBuilder();
    }

    @Override
    public AmazonS3 build() {
        // Any region, credentials or other settings on the builder are ignored here, unlike the
        // SDK, which applies them.
        return new AmazonS3Client();
    }
}
