package com.amazonaws.iot.greengrass.streammanager.server;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.LifeCycle;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.AuthHandler;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectHandler;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectVersionDecoder;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectVersionPrepender;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectionManager;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.MessageFrameDecoder;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.MessageFrameEncoder;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.GGCHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Log4J2LoggerFactory;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamServer implements LifeCycle {
    // The largest frame length accepted
    public static final int MAX_FRAME_LENGTH = Integer.MAX_VALUE;
    // The length buffer is at offset 0
    public static final int LENGTH_FIELD_OFFSET = 0;
    // The "integer" length buffer that tells the receiver the length of the remaining buffer
    // is 4 bytes
    public static final int LENGTH_FIELD_LENGTH = 4;
    // The adjustment is 0 since we want only the remaining bytes to follow the length indicator
    public static final int LENGTH_ADJUSTMENT = 0;
    // Length for the initial bytes that needs to be stripped out since it's just the length indicator
    public static final int INITIAL_BYTES_TO_STRIP = LENGTH_FIELD_LENGTH;
    private static final int MAX_SO_BACKLOG = 128;
    private static final Logger LOGGER = LogManager.getLogger();

    private final ExecutorService longRunningPool;
    private final Config.ServerConfig config;
    private final Store store;
    private final ExportManager exportManager;
    private final AuthHandler authHandler;
    private final ConnectionManager connectionManager;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private Future<?> serverRunning;

    public StreamServer(final Config.ServerConfig config,
                        final Store store,
                        final ExportManager exportManager,
                        final ExecutorService longRunningPool,
                        final AuthHandler authHandler,
                        final ConnectionManager connectionManager,
                        final AppendEventListenerRegistry appendEventListenerRegistry) {
        this.config = config;
        this.store = store;
        this.exportManager = exportManager;
        this.longRunningPool = longRunningPool;
        this.authHandler = authHandler;
        this.connectionManager = connectionManager;
        this.appendEventListenerRegistry = appendEventListenerRegistry;
    }

    private void listen() {
        // Make sure netty uses log4j and doesn't pick another logger
        InternalLoggerFactory.setDefaultFactory(Log4J2LoggerFactory.INSTANCE);

        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
             .channel(NioServerSocketChannel.class)
             .childHandler(new ChannelInitializer<SocketChannel>() {
                 @Override
                 public void initChannel(SocketChannel ch) {
                     ChannelPipeline p = ch.pipeline();
                     preparePipelineForConnectWorkflow(p);
                 }
             })
             .option(ChannelOption.SO_BACKLOG, MAX_SO_BACKLOG)
             .childOption(ChannelOption.SO_KEEPALIVE, true);

            // Bind and start to accept incoming connections.
            ChannelFuture f = b.bind(InetAddress.getLoopbackAddress(), config.getPort()).sync();

            LOGGER.info("StreamServer ready to accept connections on port {}", config.getPort());
            // Inform GGC if running inside the GG nucleus
            new GGCHelper().notifyIfRunInGGC(true, "");
            // Wait until the server socket is closed.
            f.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted while running streamServer");
        } catch (Throwable t) {
            LOGGER.fatal("Failed to start server!", t);
            new GGCHelper().notifyIfRunInGGC(false, t.getMessage());
            System.exit(1);
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    private void preparePipelineForConnectWorkflow(final ChannelPipeline p) {
        ConnectHandler connectHandler = new ConnectHandler(connectionManager, authHandler, store, exportManager,
                appendEventListenerRegistry);
        ConnectVersionPrepender connectVersionPrepender = new ConnectVersionPrepender();
        ConnectVersionDecoder connectVersionDecoder = new ConnectVersionDecoder(
                (connectVersion) -> connectVersionPrepender.setDecodedVersion(connectVersion));

        // Add handler to decode the Connect version.
        p.addLast(ConnectVersionDecoder.class.getSimpleName(), connectVersionDecoder);
        p.addLast(ConnectVersionPrepender.class.getSimpleName(), connectVersionPrepender);
        // LengthFieldBasedFrameDecoder splits each request into frames (individual messages)
        // based on the total message length
        p.addLast(new LengthFieldBasedFrameDecoder(
                MAX_FRAME_LENGTH,
                LENGTH_FIELD_OFFSET,
                LENGTH_FIELD_LENGTH,
                LENGTH_ADJUSTMENT,
                INITIAL_BYTES_TO_STRIP));
        // LengthFieldPrepender prepends the length field to the response which is required by the
        // LengthFieldBasedFrameDecoder on the client side
        p.addLast(new LengthFieldPrepender(INITIAL_BYTES_TO_STRIP));
        // Add the rest of the needed handlers for the connect workflow
        p.addLast(new MessageFrameEncoder());
        p.addLast(new MessageFrameDecoder());
        p.addLast(connectHandler);
    }

    @Override
    public void start() {
        LOGGER.info("Starting streamServer on port: {}", config.getPort());
        serverRunning = longRunningPool.submit(this::listen);
    }

    @Override
    public void stop() {
        LOGGER.info("Shutting down streamServer");
        if (serverRunning != null) {
            serverRunning.cancel(true);
        }
    }
}
