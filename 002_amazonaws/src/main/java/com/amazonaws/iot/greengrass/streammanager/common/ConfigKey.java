package com.amazonaws.iot.greengrass.streammanager.common;

/**
 * A list of configuration option names used by the application.
 */
public final class ConfigKey {
    /**
     * Each name is looked up first as a system property, then as an environment variable.
     */
    public static final String SERVER_PORT = "STREAM_MANAGER_SERVER_PORT";
    public static final String STORE_ROOT_DIR = "STREAM_MANAGER_STORE_ROOT_DIR";
    public static final String MAX_BANDWIDTH_KBPS = "STREAM_MANAGER_EXPORTER_MAX_BANDWIDTH";
    public static final String EXPORT_THREAD_POOL_SIZE = "STREAM_MANAGER_EXPORTER_THREAD_POOL_SIZE";
    public static final String AUTHENTICATE_CLIENT = "STREAM_MANAGER_AUTHENTICATE_CLIENT";
    public static final String EXPORTER_CLIENT_SOCKET_TIMEOUT_MS = "STREAM_MANAGER_EXPORTER_AWS_CLIENT_SOCKET_TIMEOUT";
    public static final String FIPS_MODE = "AWS_GG_FIPS_MODE";
    public static final String AWS_REGION = "AWS_REGION";
    public static final String MAX_OPEN_FILES = "STREAM_MANAGER_MAX_OPEN_FILES";

    private ConfigKey() {
    }
}
