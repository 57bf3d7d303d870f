package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.MessageFrame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes the same layout the decoder reads: one operation byte, then the payload.
 */
public class MessageFrameEncoder extends MessageToByteEncoder<MessageFrame> {
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, MessageFrame messageFrame, ByteBuf out) {
        // Only the low eight bits of the operation value are written.
        out.writeByte(messageFrame.getOperation().value().intValue());
        out.writeBytes(messageFrame.getPayload());
    }
}
