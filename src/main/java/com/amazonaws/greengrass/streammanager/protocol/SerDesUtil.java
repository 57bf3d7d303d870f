package com.amazonaws.greengrass.streammanager.protocol;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Util class for CBOR Serialization/Deserialization, and for the JSON of message payloads.
 */
public final class SerDesUtil {
    /**
     * One shared mapper for the whole process; ObjectMapper is thread-safe for reads and writes
     * once configured, so configuration must finish in the static block before first use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new CBORFactory());
    /**
     * JSON mapper; it keeps Jackson's default of failing on unknown properties.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    // Do static setting so the mapper doesn't have to be created around a ton
    static {
        // Configure to automatically find serializers
        MAPPER.findAndRegisterModules();
        // Configure to ignore unknown fields when we cast the objects
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JSON_MAPPER.findAndRegisterModules();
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

    /**
     * Serialize the object as a CBOR into the stream, which stays open.
     * @param out The stream to write to.
     * @param object The object to serialize.
     * @throws IOException if the object could not be serialized or written
     */
    public static void serialize(OutputStream out, Object object) throws IOException {
        MAPPER.writer().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(out, object);
    }

    /**
     * Serialize the object as JSON.
     * @param object The object to serialize.
     * @return The UTF-8 JSON bytes.
     * @throws JsonProcessingException if the ObjectMapper was unable to process the object
     */
    public static byte[] serializeJson(Object object) throws JsonProcessingException {
        return JSON_MAPPER.writeValueAsBytes(object);
    }

    /**
     * Deserialize JSON bytes to an object of the provided type; a property that the type does not have fails.
     * @param data The JSON bytes.
     * @param valueType The class that the bytes represent.
     * @param <T> The class of the object that the bytes represent.
     * @return The deserialized object
     * @throws IOException if the bytes are not JSON of that type
     */
    public static <T> T strictlyDeserializeJson(byte[] data, Class<T> valueType) throws IOException {
        return JSON_MAPPER.readValue(data, valueType);
    }
}
