/*
 * Pairs a decoded Operation with its still-serialized payload buffer, so a request can be routed
 * by operation before its payload is deserialized; the payload holds a buffer reference that the
 * handling code releases, as ConnectHandler does.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.Operation;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
public class ByteBufMessageFrame {
    @Getter
    @Setter
    private Operation operation;
    @Getter
    private ByteBuf payload;
}
