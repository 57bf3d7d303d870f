package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.InputStreamMessageFrame;
import com.amazonaws.greengrass.streammanager.protocol.Operation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.InputStream;
import java.util.List;

/**
 * Treats everything readable as one frame: the first byte is the operation and the rest is the
 * payload, so framing by length must happen earlier in the pipeline.
 */
public class MessageFrameDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        Operation op;
        try {
            op = Operation.fromValue((long)byteBuf.readByte());
        } catch (IllegalArgumentException ex) {
            // An unrecognised operation byte still yields a frame tagged Unknown instead of
            // failing the decode.
            op = Operation.Unknown;
        }
        // The retained duplicate shares the bytes and holds a reference, so the payload survives
        // after the decoder releases its buffer.
        final ByteBuf newByteBuf = byteBuf.retainedDuplicate();
        // Mark the remaining payload as consumed; the retained duplicate carries it forward.
        byteBuf.readerIndex(byteBuf.readerIndex() + byteBuf.readableBytes());
        // The stream is created to release the duplicate when closed, so whoever consumes the
        // frame must close it.
        final InputStream is = new ByteBufInputStream(newByteBuf, true);
        list.add(new InputStreamMessageFrame(op, is));
    }
}
