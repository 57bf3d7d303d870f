// Shared by the cloud SDK stand-ins: the local folder they record every call in, and small file helpers.
package com.amazonaws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The folder is the setting {@value #SETTING} (JVM system property first, then environment), default
 * {@code <java.io.tmpdir>/stream-manager-cloud}; it is read on every call. Layout under it:
 * <pre>
 * kinesis/&lt;streamName&gt;/&lt;n&gt;.bin        record data; &lt;n&gt;.key holds its partition key (n = 0, 1, ... per stream)
 * iotanalytics/&lt;channel&gt;/&lt;n&gt;.bin    message payload; &lt;n&gt;.id holds its message id (n per channel)
 * iotsitewise/&lt;n&gt;.json              one PutAssetPropertyValueEntry per file, as JSON
 * s3/&lt;bucket&gt;/&lt;key&gt;                 object bytes (single put, or the parts joined on complete)
 * s3-metadata/&lt;bucket&gt;/&lt;key&gt;.json    the object's metadata (contentLength, userMetadata)
 * s3-uploads/&lt;uploadId&gt;/upload.json  bucket, key and metadata of an open multipart upload
 * s3-uploads/&lt;uploadId&gt;/&lt;partNumber&gt;.part   its parts; the folder goes on complete or abort
 * </pre>
 */
public final class CloudStubFolder {
    public static final String SETTING = "STREAM_MANAGER_CLOUD_STUB_DIR";
    private static final ObjectMapper JSON = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private CloudStubFolder() {
    }

    /**
     * Resolves a path under the folder; names that would lead out of it are refused.
     */
    public static Path resolve(String... names) {
        String setting = System.getProperty(SETTING, System.getenv(SETTING));
        Path root = (setting == null || setting.isEmpty()
                ? Paths.get(System.getProperty("java.io.tmpdir"), "stream-manager-cloud") : Paths.get(setting))
                .toAbsolutePath().normalize();
        Path path = root;
        for (String name : names) {
            path = path.resolve(name);
        }
        path = path.normalize();
        if (!path.startsWith(root)) {
            throw new SdkClientException("Name leads out of the stand-in folder: " + path, null);
        }
        return path;
    }

    /**
     * Reserves the next free {@code <n><suffix>} file in a folder (n counts from 0) and returns n.
     */
    public static synchronized long reserveNext(Path dir, String suffix) {
        try {
            Files.createDirectories(dir);
            long n;
            try (Stream<Path> files = Files.list(dir)) {
                n = files.filter(p -> p.getFileName().toString().endsWith(suffix)).count();
            }
            Files.createFile(dir.resolve(n + suffix));
            return n;
        } catch (IOException e) {
            throw new SdkClientException("Unable to write under " + dir, e);
        }
    }

    public static void write(Path file, byte[] data) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new SdkClientException("Unable to write " + file, e);
        }
    }

    public static void writeJson(Path file, Object value) {
        try {
            write(file, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
        } catch (IOException e) {
            throw new SdkClientException("Unable to write " + file, e);
        }
    }

    public static <T> T readJson(Path file, Class<T> type) {
        try {
            return JSON.readValue(file.toFile(), type);
        } catch (IOException e) {
            throw new SdkClientException("Unable to read " + file, e);
        }
    }

    /**
     * The remaining bytes of a buffer, leaving the buffer's position as it was.
     */
    public static byte[] bytes(ByteBuffer buffer) {
        final ByteBuffer copy = buffer.duplicate();
        final byte[] data = new byte[copy.remaining()];
        copy.get(data);
        return data;
    }
}
