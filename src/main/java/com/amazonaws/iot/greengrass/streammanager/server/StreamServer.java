/*
 * Runs the stream manager's TCP server with Netty, bound only to the loopback address, on a thread
 * from the supplied pool. start submits listen, which binds the port, reports readiness through
 * GGCHelper and then blocks until the server channel closes; stop cancels that task with
 * interruption. Each accepted connection gets its own pipeline: a connect-version decoder and
 * prepender pair, 4-byte length framing, message frame codecs and a new ConnectHandler. Every
 * ConnectHandler shares the server's store, export manager, auth handler and registries. A startup
 * failure ends the process.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.LifeCycle;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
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
    // MAX_FRAME_LENGTH is the max value for int32
    public static final int MAX_FRAME_LENGTH = Integer.MAX_VALUE;
    // LENGTH_FIELD_OFFSET is the initial bytes to skip before reading the length field
    public static final int LENGTH_FIELD_OFFSET = 0;
    // LENGTH_FIELD_LENGTH - We define the length field to be an int32 so it is 4 bytes
    public static final int LENGTH_FIELD_LENGTH = 4;
    // LENGTH_ADJUSTMENT here is zero so the length field is only the data and does not include
    // the length field 4 bytes
    public static final int LENGTH_ADJUSTMENT = 0;
    // INITIAL_BYTES_TO_STRIP is the number of bytes to skip before letting it go up the pipeline.
    // i.e. we want to skip the message frame length field
    public static final int INITIAL_BYTES_TO_STRIP = 4;

    /**
     * Passed as SO_BACKLOG: the number of pending connections the OS may queue before they are
     * accepted.
     */
    private static final int MAX_SO_BACKLOG = 128;
    private static final Logger LOGGER = LogManager.getLogger();

    private final ExecutorService longRunningPool;
    private final Config.ServerConfig config;
    private final Store store;
    private final ExportManager exportManager;
    private final AuthHandler authHandler;
    private final ConnectionManager connectionManager;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final TelemetryManager telemetryManager;

    /**
     * Null until start runs, which is why stop checks it.
     */
    private Future<?> serverRunning;

    /**
     * Server for the stream manager.
     * @param config config for stream manager server
     * @param store a reference to the store that stream manager will interact with.
     * @param exportManager export manager for the stream manager.
     * @param longRunningPool thread pool the server runs on
     * @param authHandler handler for authorizing client connections
     * @param connectionManager connection manager to keep track of active connections.
     * @param appendEventListenerRegistry appendEvent listener registry.
     * @param telemetryManager telemetry manager for the stream manager
     */
    public StreamServer(Config.ServerConfig config, Store store,
                        ExportManager exportManager, final ExecutorService longRunningPool,
                        final AuthHandler authHandler, ConnectionManager connectionManager,
                        AppendEventListenerRegistry appendEventListenerRegistry,
                        TelemetryManager telemetryManager) {
        this.config = config;
        this.store = store;
        this.exportManager = exportManager;
        this.longRunningPool = longRunningPool;
        this.authHandler = authHandler;
        this.connectionManager = connectionManager;
        this.appendEventListenerRegistry = appendEventListenerRegistry;
        this.telemetryManager = telemetryManager;
    }

    private void listen() {
        // tell Netty to use Log4j 2
        InternalLoggerFactory.setDefaultFactory(Log4J2LoggerFactory.INSTANCE);
        // The boss group accepts connections and the worker group handles their I/O. Both are
        // created on each listen call and shut down in the finally block.
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            LOGGER.debug("Setting up StreamServer");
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

            LOGGER.debug("Binding StreamServer to port");
            // Only local processes can connect. sync waits for the bind and rethrows a bind
            // failure, for example a port already in use, which reaches the Throwable catch.
            ChannelFuture f = b.bind(InetAddress.getLoopbackAddress(), config.getPort()).sync();

            LOGGER.info("StreamServer ready to accept connections on port {}", config.getPort());
            new GGCHelper().notifyIfRunInGGC(true, "");
            // Blocks this pool thread for as long as the server runs. An interrupt from stop ends
            // the wait with InterruptedException.
            f.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            // Snuff the InterruptedException.
            LOGGER.info("Interrupted while running streamServer");
            // Returning here still runs the finally block, which shuts down both event loop
            // groups.
            return;
        } catch (Throwable t) {
            LOGGER.fatal("Failed to start server!", t);
            String errorMessage = t.getMessage();
            new GGCHelper().notifyIfRunInGGC(false, errorMessage);
            // The failure is reported with a false status and the exception message, which may be
            // null, and then the JVM exits with status 1. System.exit does not return, so the
            // finally block does not run on this path.
            System.exit(1);
        } finally {
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    private void preparePipelineForConnectWorkflow(ChannelPipeline p) {
        LOGGER.debug("Preparing for connect workflow");
        ConnectHandler connectHandler = new ConnectHandler(connectionManager, authHandler, store, exportManager,
                appendEventListenerRegistry, telemetryManager);

        ConnectVersionPrepender connectVersionPrepender = new ConnectVersionPrepender();
        // The version read by the decoder is handed to the prepender through setDecodedVersion,
        // which links inbound and outbound version handling on this channel.
        ConnectVersionDecoder connectVersionDecoder =
                new ConnectVersionDecoder(connectVersionPrepender::setDecodedVersion);

        // Inbound data flows first to last: version decoder, length decoder, MessageFrameDecoder,
        // ConnectHandler. Outbound writes from ConnectHandler go last to first:
        // MessageFrameEncoder, LengthFieldPrepender, then ConnectVersionPrepender.
        p.addLast(ConnectVersionDecoder.class.getSimpleName(), connectVersionDecoder);
        p.addLast(ConnectVersionPrepender.class.getSimpleName(), connectVersionPrepender);
        // Example: a 4-byte length holding 5, followed by 5 payload bytes, is passed on as just
        // those 5 bytes. An adjustment of 0 means the length counts only the payload.
        p.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH,
                LENGTH_ADJUSTMENT, INITIAL_BYTES_TO_STRIP));
        // Writes a 4-byte length before each outgoing message, matching what the decoder expects.
        p.addLast(new LengthFieldPrepender(LENGTH_FIELD_LENGTH));
        p.addLast(new MessageFrameEncoder());
        p.addLast(new MessageFrameDecoder());
        p.addLast(connectHandler);
    }

    @Override
    public void start() {
        LOGGER.info("Starting streamServer on port: {}", config.getPort());
        // listen runs on a pool thread, so start returns at once. The Future is kept so that stop
        // can cancel it.
        serverRunning = longRunningPool.submit(this::listen);
    }

    @Override
    public void stop() {
        LOGGER.info("Shutting down streamServer");
        if (serverRunning != null) {
            // cancel(true) interrupts the thread blocked in closeFuture().sync(). A task that has
            // not started yet will not run.
            serverRunning.cancel(true);
        }
    }
}
