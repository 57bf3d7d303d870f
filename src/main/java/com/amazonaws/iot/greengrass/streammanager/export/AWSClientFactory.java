/*
 * Builds AWS SDK clients for the export destinations, all sharing one client configuration made at
 * construction from the exporter's socket timeout and a fixed user-agent prefix. When FIPS is
 * enabled in the AWS config, the Kinesis and S3 clients are pointed at a region-specific FIPS
 * endpoint. The IoT Analytics and SiteWise clients only log a warning and keep their default
 * endpoints. A static helper estimates the worst-case time an upload call can take under the
 * assumed retry settings.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotanalytics.AWSIoTAnalyticsClientBuilder;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWiseClientBuilder;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSClientFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * These retry, delay and padding values feed only the upper-bound estimate below; none of them
     * is applied to the built clients.
     */
    private static final int DEFAULT_MAX_RETRY = 3;
    private static final int DEFAULT_BASE_DELAY_MS = 500;
    private static final int PADDING_MS = 5000;
    private static final String KINESIS_FIPS_FMT = "https://kinesis-fips.%s.amazonaws.com";
    private static final String S3_FIPS_FMT = "https://s3-fips.%s.amazonaws.com";
    public static final String USER_AGENT_PREFIX = "AWSGreengrass-StreamManager v1.1.0; ";

    private final Config.AWSConfig awsConfig;
    private final Config.ExporterConfig exporterConfig;
    private final ClientConfiguration clientConfig;

    public AWSClientFactory(Config.AWSConfig awsConfig, Config.ExporterConfig exporterConfig) {
        this.awsConfig = awsConfig;
        this.exporterConfig = exporterConfig;
        // The same timeout value bounds both connecting and reading, and this one configuration
        // object is passed to every builder in this class.
        this.clientConfig = new ClientConfiguration()
                .withConnectionTimeout(exporterConfig.getClientSocketTimeout())
                .withSocketTimeout(exporterConfig.getClientSocketTimeout())
                .withUserAgentPrefix(USER_AGENT_PREFIX);
    }

    public AWSIoTAnalytics createIotAnalyticsClient() {
        if (awsConfig.isFipsEnabled()) {
            LOGGER.warn("IOT Analytics does not support FIPS, "
                     + "It will still use non FIPS endpoint if export is enabled");
        }
        // Only the shared configuration is applied, so the FIPS setting does not change this
        // client's endpoint.
        return AWSIoTAnalyticsClientBuilder.standard().withClientConfiguration(clientConfig).build();
    }

    public AWSIoTSiteWise createIotSitewiseClient() {
        if (awsConfig.isFipsEnabled()) {
            LOGGER.warn("IOT SiteWise does not support FIPS, "
                    + "It will still use non FIPS endpoint if export is enabled");
        }
        return AWSIoTSiteWiseClientBuilder.standard().withClientConfiguration(clientConfig).build();
    }

    public AmazonKinesis createAWSKinesisClient() {
        if (awsConfig.isFipsEnabled()) {
            LOGGER.info("Using FIPS endpoint for kinesis, if export is enabled");

            AwsClientBuilder.EndpointConfiguration endpointConfig =
                    new AwsClientBuilder.EndpointConfiguration(String.format(KINESIS_FIPS_FMT, awsConfig.getRegion()),
                            awsConfig.getRegion());
            return AmazonKinesisClientBuilder.standard()
                    .withClientConfiguration(clientConfig)
                    .withEndpointConfiguration(endpointConfig)
                    .build();
        }

        // Without FIPS no endpoint override is set, so the endpoint comes from the builder's
        // defaults.
        return AmazonKinesisClientBuilder.standard()
            .withClientConfiguration(clientConfig)
            .build();
    }

    public AmazonS3 createS3Client() {
        if (awsConfig.isFipsEnabled()) {
            LOGGER.info("Using FIPS endpoint for S3, if export is enabled");

            // Same construction as the Kinesis case, using the s3-fips host format with the
            // configured region.
            AwsClientBuilder.EndpointConfiguration endpointConfig =
                    new AwsClientBuilder.EndpointConfiguration(String.format(S3_FIPS_FMT,
                            awsConfig.getRegion()), awsConfig.getRegion());
            return AmazonS3ClientBuilder.standard()
                    .withClientConfiguration(clientConfig)
                    .withEndpointConfiguration(endpointConfig)
                    .build();
        }
        return AmazonS3ClientBuilder.standard().withClientConfiguration(clientConfig).build();
    }

    // Given a timeout for an AWS SDK call with 3 rounds of retries, calculates
    // the upper bound of the time spent executing a request, including back-off and padding.
    public static Duration calculateAwsUploadExecutionTimeUpperBound(int socketTimeoutInMillis) {
        // Sum of exponential back-offs of 500, 1000 and 2000 ms: 500 * (2^3 - 1) = 3500 ms.
        final int maxBackOffTime = DEFAULT_BASE_DELAY_MS * ((1 << DEFAULT_MAX_RETRY) - 1);
        // One initial attempt plus three retries, each allowed the full socket timeout. For a
        // 10000 ms timeout this gives 10000 + 30000 + 3500 + 5000 = 48500 ms.
        final int upperBoundInMillis = socketTimeoutInMillis + socketTimeoutInMillis * DEFAULT_MAX_RETRY
                + maxBackOffTime + PADDING_MS;
        return Duration.ofMillis(upperBoundInMillis);
    }
}
