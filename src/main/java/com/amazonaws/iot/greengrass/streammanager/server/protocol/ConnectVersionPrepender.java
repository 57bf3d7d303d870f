/*
 * Outbound Netty handler that puts one byte holding decodedVersion in front of the first ByteBuf
 * written on its channel and passes every later write through unchanged. The version has to be set
 * before that first write, because the flag flips once and nothing here resets it.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.iot.greengrass.streammanager.version.Versions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import lombok.Setter;

/**
 * Writes the connect version byte once, before the first bytes sent to the client (the connect
 * response). The frame length and the frame body come as separate writes, so only the first write
 * gets the byte.
 */
public class ConnectVersionPrepender extends ChannelOutboundHandlerAdapter {
    /**
     * The version the client sent; the greatest supported one when the client's was not supported.
     */
    @Setter
    private int decodedVersion = Versions.getMaxConnectVersionSupported();
    /**
     * Set by the first ByteBuf write; writes of other message types go through without using it
     * up.
     */
    private boolean prepended = false;

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!prepended && msg instanceof ByteBuf) {
            prepended = true;
            final ByteBuf version = ctx.alloc().buffer(1).writeByte(decodedVersion);
            // The version byte and the message are wrapped into one buffer and written with the
            // caller's promise, so the caller learns the outcome of the combined write.
            ctx.write(Unpooled.wrappedBuffer(version, (ByteBuf) msg), promise);
            return;
        }
        ctx.write(msg, promise);
    }
}
