// Stand-in for the cloud SDK's Kinesis client builder.
package com.amazonaws.services.kinesis;

import com.amazonaws.client.builder.AwsClientBuilder;

public final class AmazonKinesisClientBuilder extends AwsClientBuilder<AmazonKinesisClientBuilder, AmazonKinesis> {
    private AmazonKinesisClientBuilder() {
    }

    public static AmazonKinesisClientBuilder standard() {
        return new AmazonKinesisClientBuilder();
    }

    @Override
    public AmazonKinesis build() {
        // The SDK builder throws here when no region can be found; this one always builds.
        return new AmazonKinesisClient();
    }
}
