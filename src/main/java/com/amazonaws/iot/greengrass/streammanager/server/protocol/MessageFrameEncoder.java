/*
 * Writes each outgoing frame as one operation-code byte followed by the payload bytes, taken
 * directly from the frame's ByteBufOutputStream.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.OutputStreamMessageFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Encodes {@link OutputStreamMessageFrame} that includes an operation code and a response payload.
 *
 * The payload is expected in a ByteBufOutputStream; its internal buffer
 * (<code>((ByteBufOutputStream) messageFrame.getOutputStream()).buffer()</code>) is written out directly
 * to avoid an additional copy, and released afterwards.
 */
public class MessageFrameEncoder extends MessageToByteEncoder<OutputStreamMessageFrame> {

    /**
     * writeByte keeps only the low eight bits of the operation value, so operation codes must fit
     * in one byte to match the decoder's single readByte.
     */
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, OutputStreamMessageFrame messageFrame,
                          ByteBuf out) {
        // Operation code first, then the payload
        out.writeByte(messageFrame.getOperation().value().intValue());
        // Response payload is held in a ByteBufOutputStream
        ByteBuf frameBuf = ((ByteBufOutputStream) messageFrame.getOutputStream()).buffer();
        // Copies frameBuf's readable bytes into out and advances frameBuf's reader index; the cast
        // above throws ClassCastException if the frame's stream is not a ByteBufOutputStream.
        out.writeBytes(frameBuf);
        frameBuf.release();
    }

}
