/*
 * Tests how Config reads its system properties: a port out of range falls back to a default, the
 * store root must be an existing directory, and the S3 minimum part size is held between its floor
 * and the multipart threshold. Each test starts with the store root set to a fresh temporary
 * directory, and tearDown clears every property the tests set, since system properties are
 * process-wide and would leak into later tests.
 */
package com.amazonaws.iot.greengrass.streammanager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    private static final int MIB = 1024 * 1024;

    @TempDir
    Path storeRoot;

    @BeforeEach
    void setUp() {
        // Config refuses to build without a valid store root, so every test starts with one; the
        // tests that probe that check overwrite or clear it.
        System.setProperty(ConfigKey.STORE_ROOT_DIR, storeRoot.toString());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(ConfigKey.STORE_ROOT_DIR);
        System.clearProperty(ConfigKey.SERVER_PORT);
        System.clearProperty(ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES);
        System.clearProperty(ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES);
    }

    @Test
    void portOutsideAllowedRangeFallsBackToDefault() {
        System.setProperty(ConfigKey.SERVER_PORT, "80");
        // Port 80 falls outside the accepted range and yields the 8088 fallback, while 9000 is
        // inside and is kept as given.
        assertEquals(8088, new Config().getServerConfig().getPort());

        System.setProperty(ConfigKey.SERVER_PORT, "9000");
        assertEquals(9000, new Config().getServerConfig().getPort());
    }

    @Test
    void storeRootMustBeSetAndAnExistingDirectory() throws IOException {
        System.clearProperty(ConfigKey.STORE_ROOT_DIR);
        // Three failing setups follow: the property unset, a path that does not exist, and a path
        // to a regular file.
        assertThrows(StoreRuntimeException.class, Config::new);

        System.setProperty(ConfigKey.STORE_ROOT_DIR, storeRoot.resolve("missing").toString());
        assertThrows(StoreRuntimeException.class, Config::new);

        final Path file = Files.createFile(storeRoot.resolve("plain-file"));
        System.setProperty(ConfigKey.STORE_ROOT_DIR, file.toString());
        assertThrows(StoreRuntimeException.class, Config::new);
    }

    @Test
    void s3PartSizeBelowMinimumOrAboveThresholdIsRefused() {
        System.setProperty(ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES, String.valueOf(4 * MIB));
        // 4 MiB is below the smallest part size Config accepts, with the threshold still at its
        // default.
        assertThrows(StoreRuntimeException.class, Config::new);

        // A threshold above the part size is the usual setup: files above 8 MiB go up in 6 MiB parts.
        System.setProperty(ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES, String.valueOf(6 * MIB));
        System.setProperty(ConfigKey.S3_DESTINATION_OBJECT_SIZE_MULTIPART_UPLOAD_THRESHOLD_BYTES, String.valueOf(8 * MIB));
        assertEquals(8L * MIB, new Config().getExporterConfig().getS3DestinationObjectSizeMultipartUploadThresholdBytes());

        // The 8 MiB threshold is still set here, so a 10 MiB part size is above it and refused.
        System.setProperty(ConfigKey.S3_DESTINATION_MULTIPART_UPLOAD_MIN_PART_SIZE_BYTES, String.valueOf(10 * MIB));
        assertThrows(StoreRuntimeException.class, Config::new);
    }
}
