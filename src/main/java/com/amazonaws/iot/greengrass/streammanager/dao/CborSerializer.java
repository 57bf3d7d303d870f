/*
 * Stores MapDB values as a packed length followed by the bytes SerDesUtil produces, and reads them
 * back in that layout. The class given at construction is the type that deserialize decodes into.
 */
package com.amazonaws.iot.greengrass.streammanager.dao;

import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;

import java.io.IOException;
import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;

class CborSerializer<T> implements Serializable, Serializer<T> {
    private final Class<T> clazz;

    CborSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void serialize(@NotNull DataOutput2 out, @NotNull T t) throws IOException {
        byte[] serializedVal = SerDesUtil.serialize(t);
        // The length prefix is what lets deserialize size its buffer exactly; the available
        // argument is not consulted.
        out.packInt(serializedVal.length);
        out.write(serializedVal);
    }

    @Override
    public T deserialize(@NotNull DataInput2 input, int available) throws IOException {
        int size = input.unpackInt();
        byte[] val = new byte[size];
        input.readFully(val);
        return SerDesUtil.deserialize(val, clazz);
    }
}
