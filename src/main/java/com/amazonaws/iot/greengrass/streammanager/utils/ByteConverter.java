package com.amazonaws.iot.greengrass.streammanager.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is a utility for object to byte array conversion.
 */

public final class ByteConverter {
    private ByteConverter() { }


    /**
     * Converts a object to byte array.
     *
     * @param object object
     * @param <T> template type
     * @return byte array converted bytes.
     * @throws IOException while performing io
     */
    public static <T> byte [] toByteArray(final T object) throws IOException {
        // Java serialization is used, so the object and everything it references must be
        // Serializable, or writeObject throws NotSerializableException.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            // Flush before reading the buffer so bytes still held by the object stream are
            // included in the result.
            objectOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } finally {
            try {
                if (objectOutputStream != null) {
                    // Close errors are swallowed so they cannot replace the returned bytes or an
                    // exception already thrown.
                    objectOutputStream.close();
                }
            } catch (IOException ignored) { }
        }
    }

    /**
     * Converts a byte array to Object.
     *
     * @param bytes bytes
     * @param <T> template type
     * @return T Object from the converted bytes.
     * @throws IOException while performing io
     * @throws ClassNotFoundException if the class of the serialized object cannot be found
     * @throws ClassCastException if the object is not of the expected type
     */
    public static <T> T fromByteArray(final byte[] bytes) throws IOException, ClassNotFoundException, ClassCastException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ObjectInput objectInput = null;
        try {
            objectInput = new ObjectInputStream(byteArrayInputStream);
            // The cast is unchecked, so a type mismatch surfaces as ClassCastException at the
            // caller's assignment, not here.
            return (T) objectInput.readObject();
        } finally {
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (IOException ignored) { }
        }
    }
}
