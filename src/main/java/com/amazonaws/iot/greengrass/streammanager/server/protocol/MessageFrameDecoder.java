/*
 * Turns each inbound buffer into one ByteBufMessageFrame: the first byte selects the Operation,
 * with unrecognized codes mapped to Unknown, and all remaining bytes become the payload.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.Operation;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Decoder that converts frame into {@link ByteBufMessageFrame}.
 * Only decodes operation; serialized request is parsed further in message handlers
 */
public class MessageFrameDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        Operation op;
        try {
            op = Operation.fromValue((long) byteBuf.readByte());
        } catch (IllegalArgumentException ex) {
            // Unknown handler will return error message
            op = Operation.Unknown;
        }
        // The retained duplicate shares the bytes but has its own indices and an extra reference,
        // so the payload survives after the input is released; marking all input as read tells
        // ByteToMessageDecoder it was consumed.
        ByteBuf newByteBuf = byteBuf.retainedDuplicate();
        byteBuf.readerIndex(byteBuf.readerIndex() + byteBuf.readableBytes());
        list.add(new ByteBufMessageFrame(op, newByteBuf));
    }
}
