/*
 * Runs the first stage of a client session on a Netty channel: each channel gets a random
 * identifier that is registered with the ConnectionManager, and the first decoded frame must be a
 * Connect request. That request is deserialized, its protocol version is parsed and negotiated,
 * and its auth token is checked. The chosen version is then stored on the client's ClientInfo, and
 * a success response carrying the identifier is sent. Every failure sends a ConnectResponse with a
 * status code and returns. On success the handler appends a MessageStreamHandler, then removes
 * itself and the two connect-version handlers, so later frames never reach this class.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.protocol.ConnectRequest;
import com.amazonaws.greengrass.streammanager.protocol.ConnectResponse;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.exceptions.AuthException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ConnectVersionNotSupportedException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.AppendMessageRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.CreateMessageStreamRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.DeleteMessageStreamRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.DescribeMessageStreamRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.ListStreamsRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.MessageStreamHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.UnknownOperationHandler;
import com.amazonaws.iot.greengrass.streammanager.server.handlers.UpdateMessageStreamRequestHandler;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.Asserts;
import com.amazonaws.iot.greengrass.streammanager.version.Version;
import com.amazonaws.iot.greengrass.streammanager.version.Versions;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles a client connect request. This will also authenticate the client.
 * After a successful connect, this handler is replaced in the pipeline by a {@link MessageStreamHandler}.
 */
public class ConnectHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Store, exportManager, appendEventListenerRegistry and telemetryManager are only passed on to
     * the handlers built after a successful connect; connectionManager and authHandler are also
     * used directly here.
     */
    private final ConnectionManager connectionManager;
    private final AuthHandler authHandler;
    private final Store store;
    private final ExportManager exportManager;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final TelemetryManager telemetryManager;
    /**
     * Stays null until channelRegistered sets it once per channel, which is why exceptionCaught
     * checks it before deregistering. Because of this per-channel state, each channel needs its
     * own handler instance, and the class is not marked sharable.
     */
    private String clientIdentifier = null;

    public ConnectHandler(final ConnectionManager connectionManager,
                          final AuthHandler authHandler,
                          final Store store,
                          final ExportManager exportManager,
                          final AppendEventListenerRegistry appendEventListenerRegistry,
                          final TelemetryManager telemetryManager) {
        this.connectionManager = connectionManager;
        this.authHandler = authHandler;
        this.store = store;
        this.exportManager = exportManager;
        this.appendEventListenerRegistry = appendEventListenerRegistry;
        this.telemetryManager = telemetryManager;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("{} channel registered", ctx.name());
        super.channelRegistered(ctx);
        // The identifier is created after the event has been passed on, and it is registered
        // together with ctx; setProtocolVersionForClient later depends on this registration being
        // present.
        clientIdentifier = UUID.randomUUID().toString();
        connectionManager.registerClient(clientIdentifier, ctx);
    }

    /**
     * Netty invokes this only while the handler is still in the pipeline, so it deregisters only
     * channels that close before a successful connect; once updatePipelineAfterConnect removes
     * this handler, it is no longer called.
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("{} channel unregistered", ctx.name());
        Asserts.assertThis(clientIdentifier != null);
        connectionManager.deRegisterClient(clientIdentifier);
        super.channelUnregistered(ctx);
    }

    /**
     * Expects a ByteBufMessageFrame; any other object fails the cast, and the exception is routed
     * to exceptionCaught, which answers with UnknownFailure and closes the channel.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBufMessageFrame message = (ByteBufMessageFrame) msg;

        // Frame decoder will only return Operation code. Payload will be an undecoded buffer.

        final Operation op = message.getOperation();
        LOGGER.trace("ConnectHandler: Received request {}", op.name());
        // If not a connect, send error back and return.
        if (!Operation.Connect.equals(op)) {
            LOGGER.error("Unsupported operation {}, Connect expected", op);
            // The payload is not read, so it is released here.
            message.getPayload().release();
            ResponseHelper.sendResponse(new ConnectResponse()
                            .withStatus(ResponseStatusCode.UnexpectedOperation)
                            .withErrorMessage("Client must call Connect first"),
                    ctx, true);
            return;
        }
        // The stream is created with releaseOnClose set, so the payload reference is released when
        // the stream is closed, not by an explicit release call as on the rejection path above.
        final ConnectRequest connectRequest = SerDesUtil.deserialize(new ByteBufInputStream(message.getPayload(), true), ConnectRequest.class);
        LOGGER.trace("Connect request with RequestId {}, ProtocolVersion {}, SdkVersion {}",
                connectRequest.getRequestId(),
                connectRequest.getProtocolVersion(),
                connectRequest.getSdkVersion());
        // An empty result means the string could not be parsed, which is reported as
        // InvalidProtocolVersion together with the server's supported protocol version strings.
        Optional<Version> clientProtocolVersionOptional = Version.parse(connectRequest.getProtocolVersion());
        if (!clientProtocolVersionOptional.isPresent()) {
            LOGGER.error("Protocol version not valid. RequestId: {}, ProtocolVersion {}",
                    connectRequest.getRequestId(),
                    connectRequest.getProtocolVersion());
            ResponseHelper.sendResponse(new ConnectResponse()
                            .withRequestId(connectRequest.getRequestId())
                            .withStatus(ResponseStatusCode.InvalidProtocolVersion)
                            .withErrorMessage("Protocol version not valid")
                            // Additional metadata for the client
                            .withServerVersion("1.1.0")
                            .withSupportedProtocolVersions(Versions.getSupportedProtocolVersionStrings()),
                    ctx, true);
            return;
        }

        Version protocolVersion = clientProtocolVersionOptional.get();
        // A parsable but incompatible version is not rejected at once; if the client lists another
        // compatible version, that one replaces protocolVersion, so the Unauthorized and Success
        // responses report the negotiated version, not the requested one.
        if (!Versions.isClientProtocolVersionCompatible(protocolVersion)) {
            LOGGER.error("Protocol version not supported. RequestId: {}, ProtocolVersion {}",
                    connectRequest.getRequestId(),
                    connectRequest.getProtocolVersion());
            LOGGER.warn("Checking for other compatible versions supported by the client");
            Optional<Version> compatibleVersion = getLatestCompatibleVersionFromOtherVersions(connectRequest);
            if (!compatibleVersion.isPresent()) {
                LOGGER.error("No compatible protocol version found.");
                ResponseHelper.sendResponse(new ConnectResponse()
                                .withRequestId(connectRequest.getRequestId())
                                .withStatus(ResponseStatusCode.UnsupportedProtocolVersion)
                                .withErrorMessage("Protocol version not supported")
                                // Additional metadata for the client
                                .withServerVersion("1.1.0")
                                .withSupportedProtocolVersions(Versions.getSupportedProtocolVersionStrings()),
                        ctx, true);
                return;
            }
            LOGGER.warn("A compatible protocol version found. ProtocolVersion {}. Not all features will be supported for Protocol Version {}",
                    compatibleVersion.get(),
                    protocolVersion);
            protocolVersion = compatibleVersion.get();
        }
        // Compatible

        try {
            // Authentication runs only after version negotiation, so an Unauthorized response
            // still carries the negotiated protocol version; the exception's message becomes the
            // error text.
            authHandler.authenticate(connectRequest.getAuthToken());
        } catch (AuthException e) {
            LOGGER.error("Auth failed. RequestId: {}", connectRequest.getRequestId(), e);
            ResponseHelper.sendResponse(new ConnectResponse()
                            .withRequestId(connectRequest.getRequestId())
                            .withStatus(ResponseStatusCode.Unauthorized)
                            .withErrorMessage(e.getMessage())
                            .withServerVersion("1.1.0")
                            .withProtocolVersion(protocolVersion.toString()),
                    ctx, true);
            return;
        }
        // Client authenticated at this point

        setProtocolVersionForClient(clientIdentifier, protocolVersion.toString());
        // Success is sent only after the version has been stored on the ClientInfo, and the
        // response is written before the pipeline is changed, while this handler is still
        // installed.
        ResponseHelper.sendResponse(new ConnectResponse()
                .withRequestId(connectRequest.getRequestId())
                .withStatus(ResponseStatusCode.Success)
                .withProtocolVersion(protocolVersion.toString())
                .withServerVersion("1.1.0")
                .withClientIdentifier(clientIdentifier),
                ctx, false);
        updatePipelineAfterConnect(ctx.pipeline());
    }

    /**
     * Unparsable strings are dropped, and the rest are sorted latest first before the
     * compatibility filter, so the first match is the highest compatible version; a null or empty
     * list, or no compatible entry, gives empty. For example, with ["0.9.0", "x", "1.0.0"], if "x"
     * does not parse it is dropped, and 1.0.0 is tried before 0.9.0.
     */
    private Optional<Version> getLatestCompatibleVersionFromOtherVersions(final ConnectRequest request) {
        if (request.getOtherSupportedProtocolVersions() == null) {
            return Optional.empty();
        }

        // Sort the versions from greatest to least and return the first compatible one,
        // which is the latest compatible version.
        return request.getOtherSupportedProtocolVersions().stream()
                .map(Version::parse)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(new Version.LatestVersionSortingComparator())
                .filter(Versions::isClientProtocolVersionCompatible)
                .findFirst();
    }

    /**
     * The identifier must already have been registered by channelRegistered; the version is stored
     * in its string form.
     */
    private void setProtocolVersionForClient(final String clientIdentifier, final String protocolVersion) {
        final ClientInfo clientInfo = connectionManager.getClientInfo(clientIdentifier);
        Asserts.assertThis(clientInfo != null, "Client should be registered");
        clientInfo.setProtocolVersion(protocolVersion);
    }

    /**
     * Appends the new handler first, then removes this one, then removes the two connect-version
     * handlers by simple class name; those names must match the names used when the handlers were
     * added, because ChannelPipeline.remove(String) throws NoSuchElementException for an unknown
     * name.
     */
    private void updatePipelineAfterConnect(final ChannelPipeline pipeline) {
        // Every request handler shares the same store, and most share exportManager;
        // UnknownOperationHandler serves frames whose operation byte decoded to Operation.Unknown.
        final MessageStreamHandler messageStreamHandler = new MessageStreamHandler(clientIdentifier, store,
                connectionManager,
                new AppendMessageRequestHandler(store, appendEventListenerRegistry, exportManager, telemetryManager),
                new CreateMessageStreamRequestHandler(store, exportManager),
                new UpdateMessageStreamRequestHandler(store, exportManager),
                new DeleteMessageStreamRequestHandler(store, exportManager),
                new ListStreamsRequestHandler(store),
                new DescribeMessageStreamRequestHandler(store, exportManager),
                new UnknownOperationHandler(),
                appendEventListenerRegistry);
        pipeline.addLast(messageStreamHandler);
        pipeline.remove(this);
        pipeline.remove(ConnectVersionDecoder.class.getSimpleName());
        pipeline.remove(ConnectVersionPrepender.class.getSimpleName());
    }

    // All exceptions in the pipeline and ctx should come here.
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // A ConnectVersionNotSupportedException gets its own UnsupportedConnectVersion response,
        // which quotes both the highest connect version supported and the version the client
        // provided.
        if (cause instanceof ConnectVersionNotSupportedException) {
            LOGGER.error("Unsupported connect version provided: {}",
                    ((ConnectVersionNotSupportedException) cause).getVersion());
            updatePipelineForConnectVersion(ctx.pipeline(), Versions.getMaxConnectVersionSupported());
            ResponseHelper.sendResponse(
                    new ConnectResponse()
                            .withStatus(ResponseStatusCode.UnsupportedConnectVersion)
                        .withErrorMessage("Connect version not supported by the server. " +
                                "Supported version: " + Versions.getMaxConnectVersionSupported() +
                                " Provided: " + ((ConnectVersionNotSupportedException) cause).getVersion()),
                    ctx, true);
        } else {
            // Any other exception reaching this handler, including a failed cast in channelRead,
            // is answered with UnknownFailure, with the exception message appended to the error
            // text.
            LOGGER.error("Exception in the Connect handling: ", cause);
            ResponseHelper.sendResponse(
                    new ConnectResponse()
                            .withStatus(ResponseStatusCode.UnknownFailure)
                            .withErrorMessage("Exception during Connect handling. " +
                                    cause.getMessage()),
                    ctx, true);
        }

        // clientIdentifier is null only if channelRegistered never ran, so there is nothing to
        // deregister; the channel is closed in every case once the response has been sent.
        if (clientIdentifier != null) {
            connectionManager.deRegisterClient(clientIdentifier);
        }

        LOGGER.error("Exception in the ConnectHandler", cause);
        ctx.close();        // Close the client connection
    }

    /*
     * Right now, we only support connect version v01. This is just asserting that.
     */
    private void updatePipelineForConnectVersion(final ChannelPipeline pipeline, final int version) {
        Asserts.assertThis(version == 1, "We only support connect version 01");
    }
}
