package com.amazonaws.greengrass.streammanager.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Util class for CBOR Serialization/Deserialization.
 */
public final class SerDesUtil {
    /**
     * One shared mapper for the whole process; ObjectMapper is thread-safe for reads and writes
     * once configured, so configuration must finish in the static block before first use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new CBORFactory());

    // Do static setting so the mapper doesn't have to be created around a ton
    static {
        // Configure to automatically find serializers
        MAPPER.findAndRegisterModules();
        // Configure to ignore unknown fields when we cast the objects
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private SerDesUtil() {
    }

    /**
     * Serialize the object as a CBOR.
     * @param object The object to serialize.
     * @return The serialized byte array.
     * @throws JsonProcessingException if the ObjectMapper was unable to process the object
     */
    public static byte[] serialize(Object object) throws JsonProcessingException {
        return MAPPER.writeValueAsBytes(object);
    }

    /**
     * Deserialize the bytes to an object with the provided type.
     * @param data The bytes to turn into an object.
     * @param valueType The class that the bytes represent.
     * @param <T> The class of the object that the bytes represent.
     * @return The deserialized object
     * @throws IOException if the Serializer was unable to deserialize. This includes if the object does not have a
     *                      default constructor
     */
    public static <T> T deserialize(byte[] data, Class<T> valueType) throws IOException {
        // Fields present in the data but absent from the target class are skipped, so older
        // readers accept messages from newer writers.
        return MAPPER.readValue(data, valueType);
    }

    /**
     * Deserialize the InputStream to an object.
     * @param data The InputStream to be deserialized.
     * @param valueType The class that the bytes represent.
     * @param <T> The class of the object that the stream represents.
     * @return The deserialized object
     * @throws IOException if the Serializer was unable to deserialize. This includes if the object does not have a
     *                     default constructor
     */
    public static <T> T deserialize(InputStream data, Class<T> valueType) throws IOException {
        // Reads one value from the stream.
        return MAPPER.readValue(data, valueType);
    }
}
