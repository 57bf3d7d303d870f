// Stand-in for the cloud SDK's IoT SiteWise client builder.
package com.amazonaws.services.iotsitewise;

import com.amazonaws.client.builder.AwsClientBuilder;

public final class AWSIoTSiteWiseClientBuilder extends AwsClientBuilder<AWSIoTSiteWiseClientBuilder, AWSIoTSiteWise> {
    private AWSIoTSiteWiseClientBuilder() {
    }

    public static AWSIoTSiteWiseClientBuilder standard() {
        return new AWSIoTSiteWiseClientBuilder();
    }

    @Override
    public AWSIoTSiteWise build() {
        // The SDK builder throws here when no region can be found; this one always builds.
        return new AWSIoTSiteWiseClient();
    }
}
