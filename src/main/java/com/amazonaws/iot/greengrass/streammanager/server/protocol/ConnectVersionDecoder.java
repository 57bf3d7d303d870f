/*
 * Handles the single version byte that starts a connection. From the first buffer with data it
 * takes one byte, checks that the byte lies between 1 and the maximum supported connect version,
 * and reports it to the callback; after that, every message is passed on unchanged.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.iot.greengrass.streammanager.exceptions.ConnectVersionNotSupportedException;
import com.amazonaws.iot.greengrass.streammanager.version.Versions;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.function.IntConsumer;

/**
 * Reads the connect version, the one byte a client sends before its first frame, and passes every
 * later byte on untouched.
 *
 * <p>An unsupported version raises {@link ConnectVersionNotSupportedException} as it is, not
 * wrapped in a decoder exception, so that {@link ConnectHandler#exceptionCaught} can answer it;
 * the bytes that follow it are dropped.
 */
public class ConnectVersionDecoder extends ChannelInboundHandlerAdapter {
    private final IntConsumer onVersionDecoded;
    private boolean versionDecoded = false;
    private boolean versionRejected = false;

    /**
     * Constructor.
     *
     * @param onVersionDecoded called with the connect version once it is read and supported
     */
    public ConnectVersionDecoder(final IntConsumer onVersionDecoded) {
        this.onVersionDecoded = onVersionDecoded;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (versionDecoded) {
            ctx.fireChannelRead(msg);
            return;
        }
        final ByteBuf in = (ByteBuf) msg;
        // An empty buffer that arrives before the version is released and skipped, so the version
        // is taken from the first buffer that has a byte in it.
        if (versionRejected || !in.isReadable()) {
            in.release();
            return;
        }
        final int version = in.readUnsignedByte();
        // readUnsignedByte yields 0 to 255, so a byte of 0 or any value above the maximum is
        // rejected.
        if (version < 1 || version > Versions.getMaxConnectVersionSupported()) {
            versionRejected = true;
            in.release();
            throw new ConnectVersionNotSupportedException(version);
        }
        versionDecoded = true;
        onVersionDecoded.accept(version);
        // The version byte has already been read, so for a first buffer of 5 bytes the 4 after it
        // are passed on as the start of the first frame.
        if (in.isReadable()) {
            ctx.fireChannelRead(in);
        } else {
            in.release();
        }
    }
}
