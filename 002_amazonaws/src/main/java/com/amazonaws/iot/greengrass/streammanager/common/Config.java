package com.amazonaws.iot.greengrass.streammanager.common;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreRuntimeException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds and resolves all the configuration data needed by the application. The resolution precedence is:
 *
 * system properties > OS environment variable > default value
 *
 * Right now, the OS environment is the Greengrass configuration provided by the nucleus
 */
@Getter
public class Config {
    private static final Logger LOGGER = LogManager.getLogger();

    final ServerConfig serverConfig = new ServerConfig();

    final ExporterConfig exporterConfig = new ExporterConfig();

    final StoreConfig storeConfig = new StoreConfig();

    final AuthConfig authConfig = new AuthConfig();

    final AWSConfig awsConfig = new AWSConfig();

    /**
     * Null (option unset) and unparsable text both yield the default; only the latter logs a
     * warning.
     */
    private int getIntValue(String value, String optionName, int defaultValue) {
        int intValue = defaultValue;
        if (value != null) {
            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                        value, optionName, defaultValue);
            }
        }
        return intValue;
    }

    /**
     * Bounds are inclusive; an out-of-range value falls back to the default rather than being
     * clamped, e.g. port 80 with range 1024 to 65535 becomes 8088.
     */
    private int getIntValueRangeCheck(String value, String optionName, int defaultValue,
                                      int low, int high) {
        int intValue = getIntValue(value, optionName, defaultValue);
        if (intValue < low || intValue > high) {
            LOGGER.warn("Illegal value {} for option {}. Using default value {}",
                    value, optionName, defaultValue);
            intValue = defaultValue;
        }
        return intValue;
    }

    /**
     * System property wins over environment variable; neither set gives null.
     */
    private String getValue(String optionName) {
        // the system property will take priority
        String value = System.getProperty(optionName);
        // only check env if we didn't find system property
        if (value == null) {
            value = System.getenv(optionName);
        }
        return value;
    }

    private long getLongValueRangeCheck(String value, String optionName, long defaultValue,
                                        long low, long high) {
        long longValue = getLongValue(value, optionName, defaultValue);
        if (longValue < low || longValue > high) {
            LOGGER.warn("Illegal value {} for option {}. Using default value {}",
                    value, optionName, defaultValue);
            longValue = defaultValue;
        }
        return longValue;
    }

    private long getLongValue(String value, String optionName, long defaultValue) {
        long longValue = defaultValue;
        if (value != null) {
            try {
                longValue = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                        value, optionName, defaultValue);
            }
        }
        return longValue;
    }

    /**
     * Only "true" or "false", in any case, are accepted; "1" or "yes" log a warning and give the
     * default.
     */
    private boolean getBooleanValue(String value, String optionName, boolean defaultValue) {
        if (value != null) {
            if ("true".equalsIgnoreCase(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value)) {
                return false;
            }

            LOGGER.warn("Unable to parse value {} for option {}. Using default value {}",
                    value, optionName, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Inner classes read the enclosing Config's helpers, so they can only be built through a
     * Config instance.
     */
    @Getter
    public class ServerConfig {
        static final int SERVER_PORT_DEFAULT_VALUE = 8088;
        static final int SERVER_PORT_MAX_VALUE = 65535;
        static final int SERVER_PORT_MIN_VALUE = 1024;
        final int port;

        ServerConfig() {
            port = getIntValueRangeCheck(getValue(ConfigKey.SERVER_PORT),
                    ConfigKey.SERVER_PORT,
                    SERVER_PORT_DEFAULT_VALUE,
                    SERVER_PORT_MIN_VALUE,
                    SERVER_PORT_MAX_VALUE);
        }
    }

    @Getter
    public class ExporterConfig {
        /**
         * Default leaves bandwidth effectively unlimited.
         */
        static final int MAX_BANDWIDTH_DEFAULT_VALUE_IN_KBPS = Integer.MAX_VALUE;
        static final int EXPORT_THREAD_POOL_DEFAULT_SIZE = 5;
        static final int CLIENT_SOCKET_TIMEOUT_DEFAULT_VALUE_IN_MILLIS = 50000;
        final int maxBandwidthInKbps;
        final int exportThreadPoolSize;
        final int clientSocketTimeout;

        ExporterConfig() {
            maxBandwidthInKbps = getIntValueRangeCheck(getValue(ConfigKey.MAX_BANDWIDTH_KBPS),
                    ConfigKey.MAX_BANDWIDTH_KBPS,
                    MAX_BANDWIDTH_DEFAULT_VALUE_IN_KBPS,
                    1,
                    Integer.MAX_VALUE);

            exportThreadPoolSize = getIntValueRangeCheck(getValue(ConfigKey.EXPORT_THREAD_POOL_SIZE),
                    ConfigKey.EXPORT_THREAD_POOL_SIZE,
                    EXPORT_THREAD_POOL_DEFAULT_SIZE,
                    1,
                    Integer.MAX_VALUE);

            clientSocketTimeout = getIntValueRangeCheck(getValue(ConfigKey.EXPORTER_CLIENT_SOCKET_TIMEOUT_MS),
                    ConfigKey. EXPORTER_CLIENT_SOCKET_TIMEOUT_MS,
                    CLIENT_SOCKET_TIMEOUT_DEFAULT_VALUE_IN_MILLIS,
                    1,
                    Integer.MAX_VALUE);
        }
    }

    @Getter
    public class StoreConfig {

        public static final int DEFAULT_MAX_OPEN_FILES = 200;
        final Path rootDir;
        final int maxOpenFiles;

        StoreConfig() {
            // Fails start-up if the directory is unset, missing or not a directory; nothing is
            // created here.
            rootDir = resolveRootDir();
            maxOpenFiles = resolveMaxOpenFiles();
        }

        private int resolveMaxOpenFiles() {
            return getIntValueRangeCheck(getValue(ConfigKey.MAX_OPEN_FILES), ConfigKey.MAX_OPEN_FILES,
                    DEFAULT_MAX_OPEN_FILES, 1, Integer.MAX_VALUE);
        }

        private Path resolveRootDir() {
            String value = getValue(ConfigKey.STORE_ROOT_DIR);
            if (value == null) {
                throw new StoreRuntimeException(ConfigKey.STORE_ROOT_DIR + " environment variable is not set");
            }

            File rootDir = new File(value);
            if (!rootDir.exists()) {
                throw new StoreRuntimeException(String.format(
                        "Unable to setup root dir: %s because it is does not exist", value));
            }
            if (!rootDir.isDirectory()) {
                throw new StoreRuntimeException(String.format(
                        "Unable to setup root dir: %s because it is not a directory", value));
            }
            return Paths.get(value);
        }
    }

    @Getter
    public class AuthConfig {
        static final boolean AUTHENTICATE_CLIENT_DEFAULT_VALUE = true;
        final boolean clientAuthRequired;

        AuthConfig() {
            clientAuthRequired = getBooleanValue(getValue(ConfigKey.AUTHENTICATE_CLIENT),
                    ConfigKey.AUTHENTICATE_CLIENT,
                    AUTHENTICATE_CLIENT_DEFAULT_VALUE);
        }
    }

    /**
     * AWS related configs.
     */
    @Getter
    public class AWSConfig {
        static final boolean FIPS_MODE_DEFAULT_VALUE = false;
        private final boolean fipsEnabled;
        /**
         * Stays null unless FIPS mode is on.
         */
        private String region = null;

        AWSConfig() {
            fipsEnabled = getBooleanValue(getValue(ConfigKey.FIPS_MODE), ConfigKey.FIPS_MODE,
                    FIPS_MODE_DEFAULT_VALUE);
            // The region must be set when FIPS mode is enabled.
            if (fipsEnabled) {
                String region = getValue(ConfigKey.AWS_REGION);
                if (region == null) {
                    throw new StoreRuntimeException(ConfigKey.AWS_REGION + " environment variable is not set");
                }
                this.region = region;
            }
        }
    }
}
