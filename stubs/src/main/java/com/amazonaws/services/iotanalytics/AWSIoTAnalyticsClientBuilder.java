// Stand-in for the cloud SDK's IoT Analytics client builder.
package com.amazonaws.services.iotanalytics;

import com.amazonaws.client.builder.AwsClientBuilder;

public final class AWSIoTAnalyticsClientBuilder extends AwsClientBuilder<AWSIoTAnalyticsClientBuilder, AWSIoTAnalytics> {
    private AWSIoTAnalyticsClientBuilder() {
    }

    public static AWSIoTAnalyticsClientBuilder standard() {
        return new AWSIoTAnalyticsClientBuilder();
    }

    @Override
    public AWSIoTAnalytics build() {
        // The SDK builder throws here when no region can be found; this one always builds.
        return new AWSIoTAnalyticsClient();
    }
}
