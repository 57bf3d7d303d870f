/*
 * Turns system properties and environment variables into typed, checked settings grouped by area:
 * server port, exporter limits and S3 and SiteWise sizes, store directory and file options, client
 * authentication, and FIPS mode with its region. Each group is a non-static inner class, so its
 * constructor or field initializers call the outer getValue and parse helpers directly. The five
 * group fields are initialized in declaration order while a Config is constructed, so any group
 * that throws a StoreRuntimeException aborts the whole Config. Numbers that fail to parse or fall
 * outside their range only log a warning and take the default; the store root dir, the S3 size
 * checks and the FIPS region throw instead.
 */
package com.amazonaws.iot.greengrass.streammanager.common;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreRuntimeException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads every setting once at construction, from a JVM system property first and an environment
 * variable second.
 */
public class Config {
    /**
     * Shared by every inner group for the parse and range warnings, which name the option and the
     * default used.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group fields initialize in the order written: server, exporter, store, auth, AWS. So an
     * invalid S3 size throws before a missing store root dir is ever looked up.
     */
    @Getter
    final ServerConfig serverConfig  = new ServerConfig();

    @Getter
    final ExporterConfig exporterConfig = new ExporterConfig();

    /**
     * Construction throws here when the store root dir is unset, missing or not a directory.
     */
    @Getter
    final StoreConfig storeConfig = new StoreConfig();

    @Getter
    final AuthConfig authConfig = new AuthConfig();

    /**
     * Construction throws here when FIPS mode is on and no region is set.
     */
    @Getter
    final AWSConfig awsConfig = new AWSConfig();

    /**
     * Null or unparseable input yields the default; an unparseable value also logs a warning.
     */
    private int getIntValue(final String value, final String optionName, final int defaultValue) {
        // Starting from the default means a null value returns it with no parsing and no warning.
        int intValue = defaultValue;
        if (value != null) {
            try {
                // parseInt does not trim, so a value with surrounding spaces is unparseable; a
                // number beyond the int range such as 3000000000 also throws and yields the
                // default.
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                        value, optionName, defaultValue);
            }
        }
        return intValue;
    }

    /**
     * An out-of-range value falls back to the default, not to the nearest bound. Example: port 80
     * with range 1024..65535 gives 8088.
     */
    private int getIntValueRangeCheck(final String value, final String optionName, final int defaultValue,
                                      final int low, final int high) {

        int intValue = getIntValue(value, optionName, defaultValue);
        // Both bounds are inclusive: with 1..Integer.MAX_VALUE, 0 and -5 fall back while 1 is
        // kept.
        if (intValue < low || intValue > high) {
            LOGGER.warn("Illegal value {} for option {}. Using default value {}", value, optionName, defaultValue);
            intValue = defaultValue;
        }
        return intValue;
    }

    /**
     * A system property with the same name wins over the environment variable.
     */
    private String getValue(final String optionName) {
        String value = System.getProperty(optionName);
        if (value == null) {
            value = System.getenv(optionName);
        }
        return value;
    }

    /**
     * Same rules as the int version, for settings that may go past Integer.MAX_VALUE.
     */
    private long getLongValueRangeCheck(final String value, final String optionName, final long defaultValue,
                                        final long low, final long high) {

        // The S3 threshold passes any value from 1 here; its 5 MiB floor is enforced later by
        // validateExporterConfig, which throws instead of falling back.
        long longValue = getLongValue(value, optionName, defaultValue);
        if (longValue < low || longValue > high) {
            LOGGER.warn("Illegal value {} for option {}. Using default value {}", value, optionName, defaultValue);
            longValue = defaultValue;
        }
        return longValue;
    }

    private long getLongValue(final String value, final String optionName, final long defaultValue) {
        long longValue = defaultValue;
        if (value != null) {
            try {
                // Only plain digits with an optional sign parse, so a value with a unit such as
                // 10MB logs a warning and keeps the default.
                longValue = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                        value, optionName, defaultValue);
            }
        }
        return longValue;
    }

    /**
     * Only "true" or "false", in any case, are accepted; anything else logs and returns the
     * default.
     */
    private boolean getBooleanValue(final String value, final String optionName, final boolean defaultValue) {
        if (value != null) {
            // Values such as yes, 1 or on are not accepted and reach the warning below.
            if ("true".equalsIgnoreCase(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value)) {
                return false;
            }
            LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                    value, optionName, defaultValue);
        }
        // Reached both for a null value, silently, and for an unrecognized one after the warning.
        return defaultValue;
    }

    /**
     * Ports below 1024 are rejected, so a bad value falls back to 8088.
     */
    public class ServerConfig {

        static final int SERVER_PORT_DEFAULT_VALUE = 8088;
        static final int SERVER_PORT_MAX_VALUE = 65535;
        /**
         * Bounds are inclusive, so 1024 itself is accepted.
         */
        static final int SERVER_PORT_MIN_VALUE = 1024;

        @Getter
        final int port;

        ServerConfig() {
            // Example: 70000 parses but exceeds 65535, so the port becomes 8088 with a warning.
            port = getIntValueRangeCheck(getValue(ConfigKey.SERVER_PORT),
                    ConfigKey.SERVER_PORT,
                    SERVER_PORT_DEFAULT_VALUE,
                    SERVER_PORT_MIN_VALUE,
                    SERVER_PORT_MAX_VALUE);

        }
    }

    public class StoreConfig {

        /**
         * Used when the max-open-files setting is unset, unparseable or below 1.
         */
        public static final int DEFAULT_MAX_OPEN_FILES = 200;

        public static final boolean DEFAULT_ENABLE_LOST_AND_FOUND_FILES = false;

        /**
         * These initializers run in declaration order when StoreConfig is built; an unset or
         * invalid root dir throws before the other fields are read.
         */
        @Getter
        final Path rootDir = resolveRootDir();

        @Getter
        final int maxOpenFiles = resolveMaxOpenFiles();

        @Getter
        final boolean enableLostAndFoundFiles = resolveEnableLostAndFoundFiles();

        /**
         * Nothing to do here: the field initializers above have already run, in order, before this
         * body.
         */
        StoreConfig() { }

        private int resolveMaxOpenFiles(){
            // The upper bound is Integer.MAX_VALUE, so only values below 1 or unparseable ones
            // fall back to 200.
            return getIntValueRangeCheck(getValue(ConfigKey.MAX_OPEN_FILES),
                    ConfigKey.MAX_OPEN_FILES,
                    DEFAULT_MAX_OPEN_FILES,  1, Integer.MAX_VALUE);
        }

        /**
         * The directory must already exist; it is never created here.
         */
        private Path resolveRootDir() {
            // getValue looks at the system property and then the environment, though the error
            // message names only the environment variable.
            String value = getValue(ConfigKey.STORE_ROOT_DIR);
            if (value == null) {
                throw new StoreRuntimeException(ConfigKey.STORE_ROOT_DIR + " environment variable is not set");
            }

            // A relative path is checked against the process working directory, as java.io.File
            // does.
            File rootDir = new File(value);
            // Existence is tested first so a missing path reports does not exist rather than not a
            // directory.
            if (!rootDir.exists()) {
                throw new StoreRuntimeException(String.format(
                        "Unable to setup root dir: %s because it is does not exist", value));
            }
            if (!rootDir.isDirectory()) {
                throw new StoreRuntimeException(String.format(
                        "Unable to setup root dir: %s because it is not a directory", value));
            }

            // The Path is built from the same string that passed the checks; it is not made
            // absolute or normalized.
            return Paths.get(value);
        }

        private boolean resolveEnableLostAndFoundFiles() {
            return getBooleanValue(getValue(ConfigKey.ENABLE_LOST_AND_FOUND_FILES), ConfigKey.ENABLE_LOST_AND_FOUND_FILES, DEFAULT_ENABLE_LOST_AND_FOUND_FILES);
        }
    }

    /**
     * Every numeric setting has a lower bound of 1, so zero or negative values log and take the
     * default; the S3 sizes are then checked together and throw on failure.
     */
    public class ExporterConfig {

        /**
         * Integer.MAX_VALUE as default places no bandwidth limit unless one is set.
         */
        static final int MAX_BANDWIDTH_DEFAULT_VALUE_IN_KBPS = Integer.MAX_VALUE;
        static final int EXPORT_THREAD_POOL_DEFAULT_SIZE = 5;
        /**
         * 50000 ms, that is 50 seconds.
         */
        static final int CLIENT_SOCKET_TIMEOUT_DEFAULT_VALUE_IN_MILLIS = 50000;
        /**
         * 60 * 1000 = 60000 ms, one minute.
         */
        static final int MAX_POLLING_INTERVAL_DEFAULT_VALUE_IN_MILLIS = 60 * 1000;
        /**
         * Retryable default is 2 minutes (120000 ms); the non-retryable one below is 5 minutes
         * (300000 ms).
         */
        static final int BACKOFF_RETRYABLE_INTERVAL_DEFAULT_VALUE_IN_MILLIS = 60 * 1000 * 2;
        static final int BACKOFF_NON_RETRYABLE_INTERVAL_DEFAULT_VALUE_IN_MILLIS = 60 * 1000 * 5;
        /**
         * 1024 * 1024 * 5 = 5242880 bytes, that is 5 MiB, used for both the default and the
         * minimum of each S3 size.
         */
        static final int S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_DEFAULT_VALUE_IN_BYTES = 1024 * 1024 * 5;
        static final int S3_DESTINATION_MULTIPART_UPLOAD_PART_SIZE_DEFAULT_VALUE_IN_BYTES = 1024 * 1024 * 5;
        /**
         * These two minimums are what validateExporterConfig compares against; they equal the
         * defaults, so unset S3 sizes always pass.
         */
        static final int S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_MINIMUM_VALUE_IN_BYTES = 1024 * 1024 * 5;
        static final int S3_DESTINATION_MULTIPART_UPLOAD_PART_SIZE_DEFAULT_MINIMUM_IN_BYTES = 1024 * 1024 * 5;
        /**
         * Both SiteWise limits default to 10 and accept any value from 1 upward.
         */
        static final int SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH_DEFAULT_VALUE = 10;
        static final int SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN_DEFAULT_VALUE = 10;

        @Getter
        final int maxBandwidthInKbps;

        @Getter
        final int exportThreadPoolSize;

        @Getter
        final int clientSocketTimeout;

        @Getter
        final int maxPollingInterval;

        @Getter
        final int backOffRetryableInterval;

        @Getter
        final int backOffNonRetryableInterval;

        @Getter
        final long s3DestinationObjectSizeMultipartUploadThresholdBytes;

        /**
         * Read as an int, so a part size above 2147483647 bytes fails to parse and falls back to 5
         * MiB.
         */
        @Getter
        final int s3DestinationMultipartUploadPartSizeBytes;

        @Getter
        final int siteWiseMaxEntriesPerBatch;

        @Getter
        final int siteWiseMaxDataPointsPerPropertyInOneRun;

        ExporterConfig() {
            // Setting this to 2147483647 is the same as leaving it unset, since that is the
            // default.
            maxBandwidthInKbps = getIntValueRangeCheck(getValue(ConfigKey.MAX_BANDWIDTH_KBPS),
                    ConfigKey.MAX_BANDWIDTH_KBPS,
                    MAX_BANDWIDTH_DEFAULT_VALUE_IN_KBPS,
                    1, Integer.MAX_VALUE);

            // A pool size of 0 is out of range and gives the default of 5.
            exportThreadPoolSize = getIntValueRangeCheck(getValue(ConfigKey.EXPORT_THREAD_POOL_SIZE),
                    ConfigKey.EXPORT_THREAD_POOL_SIZE,
                    EXPORT_THREAD_POOL_DEFAULT_SIZE,
                    1, Integer.MAX_VALUE);

            clientSocketTimeout = getIntValueRangeCheck(getValue(ConfigKey.EXPORTER_CLIENT_SOCKET_TIMEOUT_MS),
                    ConfigKey.EXPORTER_CLIENT_SOCKET_TIMEOUT_MS,
                    CLIENT_SOCKET_TIMEOUT_DEFAULT_VALUE_IN_MILLIS,
                    1, Integer.MAX_VALUE);

            maxPollingInterval = getIntValueRangeCheck(getValue(ConfigKey.DECIDER_MAX_POLLING_INTERVAL_MS),
                    ConfigKey.DECIDER_MAX_POLLING_INTERVAL_MS,
                    MAX_POLLING_INTERVAL_DEFAULT_VALUE_IN_MILLIS,
                    1, Integer.MAX_VALUE);

            backOffRetryableInterval = getIntValueRangeCheck(getValue(ConfigKey.EXPORTER_BACKOFF_RETRYABLE_INTERVAL_MS),
                    ConfigKey.EXPORTER_BACKOFF_RETRYABLE_INTERVAL_MS,
                    BACKOFF_RETRYABLE_INTERVAL_DEFAULT_VALUE_IN_MILLIS,
                    1, Integer.MAX_VALUE);

            backOffNonRetryableInterval = getIntValueRangeCheck(getValue(ConfigKey.EXPORTER_BACKOFF_NON_RETRYABLE_INTERVAL_MS),
                    ConfigKey.EXPORTER_BACKOFF_NON_RETRYABLE_INTERVAL_MS,
                    BACKOFF_NON_RETRYABLE_INTERVAL_DEFAULT_VALUE_IN_MILLIS,
                    1, Integer.MAX_VALUE);

            // The threshold is a long so it can exceed 2 GiB; the part size stays an int.
            s3DestinationObjectSizeMultipartUploadThresholdBytes = getLongValueRangeCheck(getValue(ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES),
                    ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES,
                    S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_DEFAULT_VALUE_IN_BYTES,
                    1, Long.MAX_VALUE);

            // A set value below 5 MiB passes this range check but is rejected by
            // validateExporterConfig.
            s3DestinationMultipartUploadPartSizeBytes = getIntValueRangeCheck(getValue(ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES),
                    ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES,
                    S3_DESTINATION_MULTIPART_UPLOAD_PART_SIZE_DEFAULT_VALUE_IN_BYTES,
                    1, Integer.MAX_VALUE);

            siteWiseMaxEntriesPerBatch = getIntValueRangeCheck(getValue(ConfigKey.SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH),
                    ConfigKey.SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH,
                    SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH_DEFAULT_VALUE,
                    1, Integer.MAX_VALUE);

            siteWiseMaxDataPointsPerPropertyInOneRun = getIntValueRangeCheck(getValue(ConfigKey.SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN),
                    ConfigKey.SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN,
                    SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN_DEFAULT_VALUE,
                    1, Integer.MAX_VALUE);

            // Runs after every field is set, because the checks compare fields against each other.
            validateExporterConfig();
        }
        /**
         * Unlike the range checks, these failures throw instead of falling back to a default.
         */
        private void validateExporterConfig() {
            // Example: 4194304 (4 MiB) is below 5242880 and throws, naming the key and the
            // minimum.
            if (s3DestinationMultipartUploadPartSizeBytes < S3_DESTINATION_MULTIPART_UPLOAD_PART_SIZE_DEFAULT_MINIMUM_IN_BYTES) {
                throw new StoreRuntimeException(String.format("%s environment variable should be " +
                        "at least %s", ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES, S3_DESTINATION_MULTIPART_UPLOAD_PART_SIZE_DEFAULT_MINIMUM_IN_BYTES));
            }

            // Checked before the relation test, so a threshold under 5 MiB gets this message even
            // when it is also below the part size.
            if (s3DestinationObjectSizeMultipartUploadThresholdBytes < S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_MINIMUM_VALUE_IN_BYTES) {
                throw new StoreRuntimeException(String.format("%s environment variable should be " +
                        "at least %s", ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES, S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_MINIMUM_VALUE_IN_BYTES));
            }

            // The threshold must be at least the part size, so a file sent in parts has more than
            // one. Example: part size 10 MiB with threshold 5 MiB throws.
            if (s3DestinationObjectSizeMultipartUploadThresholdBytes < s3DestinationMultipartUploadPartSizeBytes) {
                throw new StoreRuntimeException(String.format("%s environment variable cannot have a value " +
                        "less than the value for %s environment variable", ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES, ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES));
            }
        }
    }

    public class AuthConfig {

        /**
         * Clients are authenticated unless the setting is explicitly "false".
         */
        static final boolean AUTHENTICATE_CLIENT_DEFAULT_VALUE = true;

        /**
         * A value such as no or 0 is unrecognized, so it logs a warning and leaves authentication
         * required.
         */
        @Getter
        final boolean clientAuthRequired;

        AuthConfig() {
            clientAuthRequired = getBooleanValue(getValue(ConfigKey.AUTHENTICATE_CLIENT),
                    ConfigKey.AUTHENTICATE_CLIENT,
                    AUTHENTICATE_CLIENT_DEFAULT_VALUE
            );
        }
    }

    public class AWSConfig {

        /**
         * FIPS mode is off unless the setting is true, in any letter case.
         */
        static final boolean FIPS_MODE_DEFAULT_VALUE = false;

        /**
         * Decides whether the region below is read at all.
         */
        @Getter
        private final boolean fipsEnabled;
        /**
         * Stays null whenever FIPS mode is off.
         */
        @Getter
        private String region = null;

        AWSConfig() {
            fipsEnabled = getBooleanValue(
                    Config.this.getValue(ConfigKey.FIPS_MODE),
                    ConfigKey.FIPS_MODE,
                    FIPS_MODE_DEFAULT_VALUE);

            // A region is read, and required, only in FIPS mode.
            if (fipsEnabled) {
                // No default region exists: any non-null string is accepted as given, with no
                // check that it names a real region.
                String region = Config.this.getValue(ConfigKey.AWS_REGION);
                if (region == null) {
                    throw new StoreRuntimeException(ConfigKey.AWS_REGION + " environment variable is not set");
                }
                // this. is needed because the local variable of the same name shadows the field.
                this.region = region;
            }
        }
    }
}
