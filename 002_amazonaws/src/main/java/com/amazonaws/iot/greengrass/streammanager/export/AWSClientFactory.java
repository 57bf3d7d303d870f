package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotanalytics.AWSIoTAnalyticsClientBuilder;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds AWS service clients that share one client configuration taken from the exporter settings.
 */
public class AWSClientFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    // AWS Exporter constants
    private static final int DEFAULT_MAX_RETRY = 3; // Number of retries for exponential back off
    private static final int DEFAULT_BASE_DELAY_MS = 500;
    private static final int PADDING_MS = 5000;
    private static final String KINESIS_FIPS_FMT = "https://kinesis-fips.%s.amazonaws.com";
    private static final String USER_AGENT_PREFIX = "GGStreamManager v1.0; ";

    private final ClientConfiguration clientConfig;
    private final Config.AWSConfig awsConfig;
    private final Config.ExporterConfig exporterConfig;

    public AWSClientFactory(final Config.AWSConfig awsConfig, final Config.ExporterConfig exporterConfig) {
        this.awsConfig = awsConfig;
        this.exporterConfig = exporterConfig;
        // The same exporter socket timeout is used for both the connect timeout and the read
        // timeout.
        this.clientConfig = new ClientConfiguration()
                .withConnectionTimeout(exporterConfig.getClientSocketTimeout())
                .withSocketTimeout(exporterConfig.getClientSocketTimeout())
                .withUserAgentPrefix(USER_AGENT_PREFIX);
    }

    public AWSIoTAnalytics createIotAnalyticsClient() {
        if (awsConfig.isFipsEnabled()) {
            LOGGER.warn("IOT Analytics does not support FIPS, It will still use non FIPS endpoint if export is enabled");
        }

        // No endpoint is set here, so the region and endpoint come from the SDK defaults whether
        // or not FIPS is enabled.
        return AWSIoTAnalyticsClientBuilder.standard()
                .withClientConfiguration(clientConfig)
                .build();
    }

    public AmazonKinesis createAWSKinesisClient() {
        if (awsConfig.isFipsEnabled()) {
            // Use regional FIPS endpoints for kinesis
            LOGGER.info("Using FIPS endpoint for kinesis, if export is enabled");
            // The FIPS endpoint is built from the configured region, and that region is also
            // passed as the signing region.
            AwsClientBuilder.EndpointConfiguration endpointConfig = new AwsClientBuilder.EndpointConfiguration(
                    String.format(KINESIS_FIPS_FMT, awsConfig.getRegion()), awsConfig.getRegion());
            return AmazonKinesisClientBuilder.standard()
                    .withClientConfiguration(clientConfig)
                    .withEndpointConfiguration(endpointConfig)
                    .build();

        } else {
            // Just uses the client's region
            return AmazonKinesisClientBuilder.standard()
                    .withClientConfiguration(clientConfig)
                    .build();
        }
    }

    /**
     * Single request max time = socket timeout + DEFAULT_MAX_RETRY * socket timeout + sum of delays + padding.
     * Delays are sum of sequence of base * 2 ^ x.
     */
    public static Duration calculateAwsUploadExecutionTimeUpperBound(final int socketTimeoutInMillis) {
        // With a 3000 ms socket timeout: 3000 + 9000 + 500*7 + 5000 = 20500 ms. The delays
        // 500+1000+2000 add up to base*(2^3-1).
        return Duration.ofMillis(
                socketTimeoutInMillis + socketTimeoutInMillis * DEFAULT_MAX_RETRY
                        + (DEFAULT_BASE_DELAY_MS * ((1 << DEFAULT_MAX_RETRY) - 1)) + PADDING_MS);
    }
}
