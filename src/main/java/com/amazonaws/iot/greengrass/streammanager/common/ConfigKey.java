/*
 * Defines the string names under which stream manager configuration settings are looked up, as
 * constants in a class that cannot be instantiated; it holds names only, not values or defaults.
 */
package com.amazonaws.iot.greengrass.streammanager.common;

public final class ConfigKey {

    public static final String SERVER_PORT = "STREAM_MANAGER_SERVER_PORT";

    public static final String STORE_ROOT_DIR = "STREAM_MANAGER_STORE_ROOT_DIR";

    /**
     * The key string carries no unit; only the constant name ends in KBPS.
     */
    public static final String MAX_BANDWIDTH_KBPS = "STREAM_MANAGER_EXPORTER_MAX_BANDWIDTH";

    public static final String EXPORT_THREAD_POOL_SIZE = "STREAM_MANAGER_EXPORTER_THREAD_POOL_SIZE";

    public static final String AUTHENTICATE_CLIENT = "STREAM_MANAGER_AUTHENTICATE_CLIENT";

    /**
     * The constant name ends in MS but the key string does not, unlike the next three keys, where
     * both do.
     */
    public static final String EXPORTER_CLIENT_SOCKET_TIMEOUT_MS = "STREAM_MANAGER_EXPORTER_AWS_CLIENT_SOCKET_TIMEOUT";

    public static final String DECIDER_MAX_POLLING_INTERVAL_MS = "STREAM_MANAGER_DECIDER_MAX_POLLING_INTERVAL_MS";

    public static final String EXPORTER_BACKOFF_NON_RETRYABLE_INTERVAL_MS = "STREAM_MANAGER_EXPORTER_NON_RETRYABLE_EXCEPTION_BACKOFF_INTERVAL_MS";

    public static final String EXPORTER_BACKOFF_RETRYABLE_INTERVAL_MS = "STREAM_MANAGER_EXPORTER_RETRYABLE_EXCEPTION_BACKOFF_INTERVAL_MS";

    /**
     * These two keys, unlike the rest, lack the STREAM_MANAGER_ prefix.
     */
    public static final String FIPS_MODE = "AWS_GG_FIPS_MODE";

    public static final String AWS_REGION = "AWS_REGION";

    public static final String MAX_OPEN_FILES = "STREAM_MANAGER_MAX_OPEN_FILES";

    public static final String ENABLE_LOST_AND_FOUND_FILES = "STREAM_MANAGER_ENABLE_LOST_AND_FOUND_FILES";

    public static final String S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES = "STREAM_MANAGER_EXPORTER_S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES";

    /**
     * Must be at least 5 MiB and no larger than the multipart threshold, or Config throws.
     */
    public static final String S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES = "STREAM_MANAGER_EXPORTER_S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES";

    public static final String SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH = "STREAM_MANAGER_EXPORTER_SITEWISE_DESTINATION_MAX_ENTRIES_PER_BATCH";

    public static final String SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN = "STREAM_MANAGER_EXPORTER_SITEWISE_DESTINATION_MAX_DATA_POINTS_PER_PROPERTY_IN_ONE_RUN";

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private ConfigKey() {
    }
}
