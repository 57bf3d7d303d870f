package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.ExportFormat;
import com.amazonaws.greengrass.streammanager.model.StatusConfig;
import com.amazonaws.greengrass.streammanager.model.StatusMessage;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTSiteWiseConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.greengrass.streammanager.model.export.S3ExportTaskExecutorConfig;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UnknownExportConfigTypeException;
import com.amazonaws.iot.greengrass.streammanager.export.destination.HTTPDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.IOTAnalyticsDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.IoTSiteWiseDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.KinesisDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.S3TaskDestination;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadStatus;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.s3.AmazonS3;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.NonNull;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.BiConsumer;

/**
 * Export stream factory implementation.
 */
public class ExportStreamFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    private final AWSIoTAnalytics awsIoTAnalyticsClient;
    private final CloseableHttpClient httpClient;
    private final AmazonKinesis kinesisClient;
    private final AWSIoTSiteWise awsIotSiteWiseClient;
    private final Config.ExporterConfig exporterConfig;
    private final AmazonS3 s3Client;
    private final CustomizedKeyProvider customizedKeyProvider;

    /**
     * Ctor.
     *
     * @param awsIoTAnalyticsClient AWS IoT Analytics client
     * @param kinesisClient         AWS Kinesis client
     * @param httpClient            HTTP client
     * @param awsIotSiteWiseClient  AWS IoT SiteWise client
     * @param s3Client              S3 client
     * @param exporterConfig        exporter config
     * @param customizedKeyProvider customers defined key/path provider
     */
    public ExportStreamFactory(AWSIoTAnalytics awsIoTAnalyticsClient,
                               AmazonKinesis kinesisClient,
                               CloseableHttpClient httpClient,
                               AWSIoTSiteWise awsIotSiteWiseClient,
                               AmazonS3 s3Client,
                               Config.ExporterConfig exporterConfig,
                               CustomizedKeyProvider customizedKeyProvider) {
        this.awsIoTAnalyticsClient = awsIoTAnalyticsClient;
        this.httpClient = httpClient;
        this.kinesisClient = kinesisClient;
        this.awsIotSiteWiseClient = awsIotSiteWiseClient;
        this.exporterConfig = exporterConfig;
        this.s3Client = s3Client;
        this.customizedKeyProvider = customizedKeyProvider;
    }

    /**
     * Creates an export stream based on the exportConfig and persisted states.
     *
     * @param streamName            stream name
     * @param exportConfig          export config
     * @param exportStates          export persisted states
     * @param statusMessageCallback callback consumer for status export to stream manager user.
     * @return {@link ExportStream}
     * @throws UnknownExportConfigTypeException if the export type cannot be supported
     */
    public ExportStream create(@NonNull String streamName, @NonNull Object exportConfig,
                               @NonNull Optional<PersistedSuccessExportStatesV1> exportStates,
                               @NotNull BiConsumer<StatusConfig, StatusMessage> statusMessageCallback)
            throws UnknownExportConfigTypeException {
        // Dispatch is by runtime type. Any other config object ends in
        // UnknownExportConfigTypeException rather than a default destination.
        if (exportConfig instanceof IoTAnalyticsConfig) {
            return createFromIoTAnalyticsConfig(streamName, (IoTAnalyticsConfig) exportConfig, exportStates);
        } else if (exportConfig instanceof KinesisConfig) {
            return createFromKinesisConfig(streamName, (KinesisConfig) exportConfig, exportStates);
        } else if (exportConfig instanceof HTTPConfig) {
            return createFromHTTPConfig(streamName, (HTTPConfig) exportConfig, exportStates);
        } else if (exportConfig instanceof IoTSiteWiseConfig) {
            return createFromIoTSiteWiseConfig(streamName, (IoTSiteWiseConfig) exportConfig, exportStates);
        } else if (exportConfig instanceof S3ExportTaskExecutorConfig) {
            // Only the S3 path receives the status callback; the other destinations are built
            // without it.
            return createFromS3ExportTaskConfig(streamName, (S3ExportTaskExecutorConfig) exportConfig, exportStates, statusMessageCallback);
        }
        throw new UnknownExportConfigTypeException("Cannot create export stream due to an unknown config type " + exportConfig);
    }

    /**
     * Creates an export stream for S3 from a given S3 export config and exportStates.
     *
     * @param streamName   export stream name
     * @param config       S3 export config
     * @param exportStates persisted states
     * @param statusMessageCallback callback consumer
     * @return {@link ExportStream}
     */
    private ExportStream createFromS3ExportTaskConfig(final String streamName, final S3ExportTaskExecutorConfig config,
            final Optional<PersistedSuccessExportStatesV1> exportStates,
            final BiConsumer<StatusConfig, StatusMessage> statusMessageCallback) {
        final ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());

        // A per-task threshold in the config overrides the exporter-wide default. The part size
        // always comes from the exporter config.
        long multipartUploadThreshold = exporterConfig.getS3DestinationObjectSizeMultipartUploadThresholdBytes();
        if (config.getSizeThresholdForMultipartUploadBytes() != null) {
            multipartUploadThreshold = config.getSizeThresholdForMultipartUploadBytes();
        }
        final S3TaskDestination destination =
                new S3TaskDestination(multipartUploadThreshold,
                        s3Client, exporterConfig.getS3DestinationMultipartUploadPartSizeBytes(), customizedKeyProvider,
                        statusMessageCallback, identifier);
        final ExportStreamOptions options = generateExportStreamOptions(config);
        return ExportStream.builder().identifier(identifier).destination(destination).options(options)
                .states(fromPersistedExportStates(exportStates)).build();
    }

    /**
     * Creates an export stream for AWS IoT Analytics from a given IoT Analytics export config and exportStates.
     *
     * @param streamName   export stream name
     * @param config       IoT Analytics export config
     * @param exportStates persisted states
     * @return {@link ExportStream}
     */
    private ExportStream createFromIoTAnalyticsConfig(
            final String streamName,
            final IoTAnalyticsConfig config,
            final Optional<PersistedSuccessExportStatesV1> exportStates) {
        final ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
        final IOTAnalyticsDestination destination = new IOTAnalyticsDestination(config.getIotChannel(),
                config.getIotMsgIdPrefix(), awsIoTAnalyticsClient);
        final ExportStreamOptions options = generateExportStreamOptions(config);
        return ExportStream.builder().identifier(identifier).destination(destination).options(options)
                .states(fromPersistedExportStates(exportStates)).build();
    }

    /**
     * Creates an export stream for Kinesis data stream from a given Kinesis export config and exportStates.
     *
     * @param streamName   export stream name
     * @param config       Kinesis export config
     * @param exportStates persisted states
     * @return {@link ExportStream}
     */
    private ExportStream createFromKinesisConfig(
            final String streamName,
            final KinesisConfig config,
            final Optional<PersistedSuccessExportStatesV1> exportStates) {
        final ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
        final KinesisDestination destination = new KinesisDestination(kinesisClient, config.getKinesisStreamName());
        final ExportStreamOptions options = generateExportStreamOptions(config);
        return ExportStream.builder().identifier(identifier).destination(destination).options(options)
                .states(fromPersistedExportStates(exportStates)).build();
    }

    /**
     * Creates an export stream for HTTP endpoint from a given httpConfig and exportStates.
     *
     * @param streamName   export stream name
     * @param config       HTTP config
     * @param exportStates persisted states
     * @return {@link ExportStream}
     */
    private ExportStream createFromHTTPConfig(
            final String streamName,
            final HTTPConfig config,
            final Optional<PersistedSuccessExportStatesV1> exportStates) {
        final ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
        // Without an explicit format, each message is sent on its own, unbatched.
        ExportFormat exportFormat = ExportFormat.RAW_NOT_BATCHED;
        if (config.getExportFormat() != null) {
            exportFormat = config.getExportFormat();
        }
        final HTTPDestination destination = new HTTPDestination(httpClient, config.getUri(), exportFormat);
        final ExportStreamOptions options = generateExportStreamOptions(config);
        return ExportStream.builder().identifier(identifier).destination(destination).options(options)
                .states(fromPersistedExportStates(exportStates)).build();
    }

    /**
     * Creates an export stream for AWS IoT SiteWise from a given iot site wise config and exportStates.
     *
     * @param streamName   export stream name
     * @param config       iot site wise config
     * @param exportStates persisted states
     * @return {@link ExportStream}
     */
    private ExportStream createFromIoTSiteWiseConfig(
            final String streamName,
            final IoTSiteWiseConfig config,
            final Optional<PersistedSuccessExportStatesV1> exportStates) {
        final ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
        // SiteWise batch limits come from the exporter config, not from the per-stream config.
        final IoTSiteWiseDestination destination =
                new IoTSiteWiseDestination(awsIotSiteWiseClient, exporterConfig.getSiteWiseMaxEntriesPerBatch(),
                        exporterConfig.getSiteWiseMaxDataPointsPerPropertyInOneRun());
        final ExportStreamOptions options = generateExportStreamOptions(config);
        return ExportStream.builder().identifier(identifier).destination(destination).options(options)
                .states(fromPersistedExportStates(exportStates)).build();
    }

    /**
     * Creates last export states from the given persisted export states.
     *
     * @param persistedExportStates persisted export states
     * @return last export states
     */
    private static LastExportState fromPersistedExportStates(
            final Optional<PersistedSuccessExportStatesV1> persistedExportStates) {
        if (persistedExportStates.isPresent()) {
            // Restored state is always marked SUCCESS, because only successful export progress is
            // persisted. The two nulls leave the fields between last export time and destination
            // state unset after a restart.
            return new LastExportState(UploadStatus.SUCCESS,
                    persistedExportStates.get().getLastExportedSequenceNumber(),
                    persistedExportStates.get().getLastSkippedSequenceNumber(),
                    persistedExportStates.get().getTotalExportedBytes(),
                    persistedExportStates.get().getTotalExportedMessages(),
                    persistedExportStates.get().getLastExportTime(), null, null,
                    persistedExportStates.get().getDestinationExportState());
        }
        // With no persisted state, the stream starts from the defaults as if it had never
        // exported.
        return generateDefaultLastExportStates();
    }

    /**
     * Generate export stream options based on the preferences in an S3ExportTaskExecutorConfig.
     *
     * @param config Config
     * @return generated export stream options
     */
    private static ExportStreamOptions generateExportStreamOptions(S3ExportTaskExecutorConfig config) {
        ExportStreamOptions.ExportStreamOptionsBuilder builder = ExportStreamOptions.builder();
        // Each option is set only when non-null, so an absent field keeps the ExportStreamOptions
        // default.
        if (config.getDisabled() != null) {
            builder = builder.disabled(config.getDisabled());
        }
        if (config.getPriority() != null) {
            // A priority outside int range, such as 2^31, becomes Integer.MAX_VALUE, the same
            // value used when no priority is set.
            builder = builder.priority(longToIntWithDefault(config.getPriority(), Integer.MAX_VALUE));
        }
        if (config.getStatusConfig() != null) {
            builder = builder.statusConfig(config.getStatusConfig());
        }
        // S3 export tasks always go one message per batch; the config has no batch size, interval
        // or start sequence number to apply.
        return builder.batchSize(1).build();
    }

    /**
     * Generate export stream options based on the preferences in an IoTAnalyticsConfig.
     *
     * @param config Config
     * @return generated export stream options
     */
    private static ExportStreamOptions generateExportStreamOptions(IoTAnalyticsConfig config) {
        ExportStreamOptions.ExportStreamOptionsBuilder builder = ExportStreamOptions.builder();
        if (config.getDisabled() != null) {
            builder = builder.disabled(config.getDisabled());
        }
        if (config.getPriority() != null) {
            builder = builder.priority(longToIntWithDefault(config.getPriority(), Integer.MAX_VALUE));
        }
        if (config.getBatchIntervalMillis() != null) {
            // The interval is set only when configured; otherwise batchInterval stays
            // Optional.empty().
            builder = builder.batchInterval(Optional.of(Duration.ofMillis(config.getBatchIntervalMillis())));
        }
        int batchSize = IOTAnalyticsDestination.MAX_BATCH_SIZE;
        if (config.getBatchSize() != null) {
            // Caps the configured size at 100, so a larger request still yields 100; a value
            // beyond int range falls back to 100 rather than failing. A configured 0 or negative
            // value passes through unchanged.
            batchSize = Math.min(batchSize,
                    longToIntWithDefault(config.getBatchSize(), IOTAnalyticsDestination.MAX_BATCH_SIZE));
        }
        if (config.getStartSequenceNumber() != null) {
            // Without this, export starts at the builder default of sequence number 0.
            builder = builder.startSequenceNumber(config.getStartSequenceNumber());
        }
        return builder.batchSize(batchSize).build();
    }

    /**
     * Generate export stream options based on the preferences in a KinesisConfig.
     *
     * @param config Config
     * @return generated export stream options
     */
    private static ExportStreamOptions generateExportStreamOptions(KinesisConfig config) {
        ExportStreamOptions.ExportStreamOptionsBuilder builder = ExportStreamOptions.builder();
        if (config.getDisabled() != null) {
            builder = builder.disabled(config.getDisabled());
        }
        if (config.getPriority() != null) {
            builder = builder.priority(longToIntWithDefault(config.getPriority(), Integer.MAX_VALUE));
        }
        if (config.getBatchIntervalMillis() != null) {
            builder = builder.batchInterval(Optional.of(Duration.ofMillis(config.getBatchIntervalMillis())));
        }
        int batchSize = KinesisDestination.MAX_BATCH_SIZE;
        if (config.getBatchSize() != null) {
            // Caps at 500: a request of 1000 gives 500, 200 stays 200. A value beyond int range
            // falls back to 500.
            batchSize = Math.min(batchSize,
                    longToIntWithDefault(config.getBatchSize(), KinesisDestination.MAX_BATCH_SIZE));
        }
        if (config.getStartSequenceNumber() != null) {
            builder = builder.startSequenceNumber(config.getStartSequenceNumber());
        }
        // Kinesis is the only destination that also limits a batch by total bytes; every other
        // destination keeps the builder default of Integer.MAX_VALUE.
        return builder.batchSize(batchSize).maxBatchSizeBytes(KinesisDestination.MAX_TOTAL_SIZE_PER_BATCH_BYTES)
                .build();
    }

    /**
     * Generate export stream options based on the preferences in an HTTPConfig.
     *
     * @param config Config
     * @return generated export stream options
     */
    private static ExportStreamOptions generateExportStreamOptions(HTTPConfig config) {
        ExportStreamOptions.ExportStreamOptionsBuilder builder = ExportStreamOptions.builder();
        if (config.getDisabled() != null) {
            builder = builder.disabled(config.getDisabled());
        }
        if (config.getPriority() != null) {
            builder = builder.priority(longToIntWithDefault(config.getPriority(), Integer.MAX_VALUE));
        }
        if (config.getBatchIntervalMillis() != null) {
            builder = builder.batchInterval(Optional.of(Duration.ofMillis(config.getBatchIntervalMillis())));
        }
        int batchSize = HTTPDestination.MAX_BATCH_SIZE;
        if (config.getBatchSize() != null) {
            // Same cap of 100 as the IoT Analytics path; out-of-int-range values fall back to 100.
            batchSize = Math.min(batchSize,
                    longToIntWithDefault(config.getBatchSize(), HTTPDestination.MAX_BATCH_SIZE));
        }
        if (config.getStartSequenceNumber() != null) {
            builder = builder.startSequenceNumber(config.getStartSequenceNumber());
        }
        return builder.batchSize(batchSize).build();
    }

    /**
     * Generate export stream options based on the preferences in an IoTSiteWiseConfig.
     *
     * @param config Config
     * @return generated export stream options
     */
    private static ExportStreamOptions generateExportStreamOptions(IoTSiteWiseConfig config) {
        ExportStreamOptions.ExportStreamOptionsBuilder builder = ExportStreamOptions.builder();
        if (config.getDisabled() != null) {
            builder = builder.disabled(config.getDisabled());
        }
        if (config.getPriority() != null) {
            builder = builder.priority(longToIntWithDefault(config.getPriority(), Integer.MAX_VALUE));
        }
        if (config.getBatchIntervalMillis() != null) {
            builder = builder.batchInterval(Optional.of(Duration.ofMillis(config.getBatchIntervalMillis())));
        }
        int batchSize = IoTSiteWiseDestination.MAX_BATCH_SIZE;
        if (config.getBatchSize() != null) {
            // Caps at 10: a configured 50 yields 10, 5 stays 5. A value beyond int range falls
            // back to 10.
            batchSize = Math.min(batchSize,
                    longToIntWithDefault(config.getBatchSize(), IoTSiteWiseDestination.MAX_BATCH_SIZE));
        }
        if (config.getStartSequenceNumber() != null) {
            builder = builder.startSequenceNumber(config.getStartSequenceNumber());
        }
        return builder.batchSize(batchSize).build();
    }

    /**
     * Convert Long type number to Integer if possible, and return a default value if conversion is not possible.
     *
     * @param inputNumber  input number
     * @param defaultValue default value
     * @return Integer value
     */
    private static int longToIntWithDefault(long inputNumber, int defaultValue) {
        // Math.toIntExact throws instead of truncating, so 2^32 + 5 falls back to the default
        // rather than silently becoming 5.
        try {
            return Math.toIntExact(inputNumber);
        } catch (ArithmeticException e) {
            LOGGER.warn("The value {} overflows integer, will return the default value {}", inputNumber, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Generates a default {@link LastExportState} for the export stream.
     *
     * @return default LastExportState
     */
    static LastExportState generateDefaultLastExportStates() {
        // -1 means nothing exported or skipped yet, so export starts with the first sequence
        // number that follows. Upload status starts as SUCCESS so a fresh stream is not treated as
        // recovering from a failed upload.
        return LastExportState.builder().lastExportedSequenceNumber(-1)
                .lastSkippedSequenceNumber(-1).uploadStatus(UploadStatus.SUCCESS).lastExportTime(Instant.EPOCH)
                .totalExportedBytes(0).build();
    }
}
