/*
 * Dispatches the frames of one client connection. Each frame's operation picks the request type
 * its payload is deserialized into and the handler that serves it, and the handler's response is
 * written back on the same channel context. Reads are validated and opened on the event loop, then
 * handed to a shared thread pool so that a read waiting for data does not hold the loop. When the
 * channel unregisters or an exception reaches this handler, the client is removed from the
 * connection manager, and an exception also closes the connection.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.protocol.AppendMessageRequest;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsRequest;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesRequest;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesResponse;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.greengrass.streammanager.protocol.TraceableRequest;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamRequest;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ByteBufMessageFrame;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectionManager;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ResponseHelper;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the requests of a connected client: decodes each frame's payload by its operation, hands
 * it to the handler of that operation and sends the handler's response. Reads run on their own
 * threads, since a read may wait for later appends; everything else runs on the event loop.
 */
public class MessageStreamHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by all connections; it grows with the number of reads waiting at the same time.
     */
    private static final ExecutorService READ_POOL = Executors.newCachedThreadPool();

    /**
     * Used in log lines and as the key removed from the connection manager when the connection
     * ends.
     */
    private final String clientIdentifier;
    private final Store store;
    private final ConnectionManager connectionManager;
    private final AppendMessageRequestHandler appendMessageRequestHandler;
    private final CreateMessageStreamRequestHandler createMessageStreamRequestHandler;
    private final UpdateMessageStreamRequestHandler updateMessageStreamRequestHandler;
    private final DeleteMessageStreamRequestHandler deleteMessageStreamRequestHandler;
    private final ListStreamsRequestHandler listStreamsRequestHandler;
    private final DescribeMessageStreamRequestHandler describeMessageStreamRequestHandler;
    private final UnknownOperationHandler unknownOperationHandler;
    /**
     * Passed to every read task so that it can wait for appends to its stream.
     */
    private final AppendEventListenerRegistry appendEventListenerRegistry;

    /**
     * Constructor.
     *
     * @param clientIdentifier                    identifier of the connected client
     * @param store                               the store the reads open their streams on
     * @param connectionManager                   the registry of connected clients
     * @param appendMessageRequestHandler         handler of AppendMessage
     * @param createMessageStreamRequestHandler   handler of CreateMessageStream
     * @param updateMessageStreamRequestHandler   handler of UpdateMessageStream
     * @param deleteMessageStreamRequestHandler   handler of DeleteMessageStream
     * @param listStreamsRequestHandler           handler of ListStreams
     * @param describeMessageStreamRequestHandler handler of DescribeMessageStream
     * @param unknownOperationHandler             handler of any other operation
     * @param appendEventListenerRegistry         registry the waiting reads listen on
     */
    public MessageStreamHandler(final String clientIdentifier,
                                final Store store,
                                final ConnectionManager connectionManager,
                                final AppendMessageRequestHandler appendMessageRequestHandler,
                                final CreateMessageStreamRequestHandler createMessageStreamRequestHandler,
                                final UpdateMessageStreamRequestHandler updateMessageStreamRequestHandler,
                                final DeleteMessageStreamRequestHandler deleteMessageStreamRequestHandler,
                                final ListStreamsRequestHandler listStreamsRequestHandler,
                                final DescribeMessageStreamRequestHandler describeMessageStreamRequestHandler,
                                final UnknownOperationHandler unknownOperationHandler,
                                final AppendEventListenerRegistry appendEventListenerRegistry) {
        this.clientIdentifier = clientIdentifier;
        this.store = store;
        this.connectionManager = connectionManager;
        this.appendMessageRequestHandler = appendMessageRequestHandler;
        this.createMessageStreamRequestHandler = createMessageStreamRequestHandler;
        this.updateMessageStreamRequestHandler = updateMessageStreamRequestHandler;
        this.deleteMessageStreamRequestHandler = deleteMessageStreamRequestHandler;
        this.listStreamsRequestHandler = listStreamsRequestHandler;
        this.describeMessageStreamRequestHandler = describeMessageStreamRequestHandler;
        this.unknownOperationHandler = unknownOperationHandler;
        this.appendEventListenerRegistry = appendEventListenerRegistry;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Messages reaching this handler must be ByteBufMessageFrame objects; any other type fails
        // the cast.
        final ByteBufMessageFrame frame = (ByteBufMessageFrame) msg;
        final Operation op = frame.getOperation();
        LOGGER.trace("MessageStreamHandler: Received request {} from client {}", op.name(), clientIdentifier);

        // The stream releases the payload buffer when closed.
        try (InputStream payload = new ByteBufInputStream(frame.getPayload(), true)) {
            // Every case except ReadMessages serves the request on this thread and writes its
            // response before returning.
            switch (op) {
                case CreateMessageStream:
                    ResponseHelper.sendResponse(createMessageStreamRequestHandler.handle(
                            SerDesUtil.deserialize(payload, CreateMessageStreamRequest.class)), ctx);
                    break;
                case UpdateMessageStream:
                    ResponseHelper.sendResponse(updateMessageStreamRequestHandler.handle(
                            SerDesUtil.deserialize(payload, UpdateMessageStreamRequest.class)), ctx);
                    break;
                case DeleteMessageStream:
                    ResponseHelper.sendResponse(deleteMessageStreamRequestHandler.handle(
                            SerDesUtil.deserialize(payload, DeleteMessageStreamRequest.class)), ctx);
                    break;
                case DescribeMessageStream:
                    ResponseHelper.sendResponse(describeMessageStreamRequestHandler.handle(
                            SerDesUtil.deserialize(payload, DescribeMessageStreamRequest.class)), ctx);
                    break;
                case ListStreams:
                    ResponseHelper.sendResponse(listStreamsRequestHandler.handle(
                            SerDesUtil.deserialize(payload, ListStreamsRequest.class)), ctx);
                    break;
                case AppendMessage:
                    ResponseHelper.sendResponse(appendMessageRequestHandler.handle(
                            SerDesUtil.deserialize(payload, AppendMessageRequest.class)), ctx);
                    break;
                // No sendResponse is called here; readMessages either replies with an error at
                // once or hands the context to a task on the read pool.
                case ReadMessages:
                    readMessages(SerDesUtil.deserialize(payload, ReadMessagesRequest.class), ctx);
                    break;
                // Other operations still have their payload decoded as a TraceableRequest, so the
                // handler gets the request along with a message naming the operation.
                default:
                    ResponseHelper.sendResponse(unknownOperationHandler.handle(
                            SerDesUtil.deserialize(payload, TraceableRequest.class),
                            String.format("Unknown operation %s", op.name())), ctx);
                    break;
            }
        }
    }

    /**
     * Opens the stream on the calling event-loop thread so that a bad request or a missing stream
     * is answered at once with an empty message list and the mapped status. Only a handle that
     * opened successfully goes to the read pool. For example, a StreamDoesNotExistException from
     * the store yields a ResourceNotFound reply with no messages.
     */
    private void readMessages(final ReadMessagesRequest request, final ChannelHandlerContext ctx) throws IOException {
        final MessageInputStreamHandle inputStreamHandle;
        try {
            InputValidation.validateRequest(request);
            // Validation comes before opening, so an invalid request never opens a handle.
            inputStreamHandle = store.openMessageInputStream(request.getStreamName());
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while opening message stream {}",
                        request.getStreamName(), error);
                return null;
            });
            // An empty list rather than null, so an error reply still has a message list.
            ResponseHelper.sendResponse(new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                    err.getCode(), err.getMessage()), ctx);
            // The return is also required because inputStreamHandle is not assigned on this path.
            return;
        }
        // The task gets the handle, the registry, the context and the request. execute returns at
        // once, so the event loop is not held while the read waits.
        READ_POOL.execute(new ReadMessagesRequestHandler(inputStreamHandle, appendEventListenerRegistry, ctx, request));
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Runs when the channel leaves its event loop, either after a normal close or after the
        // close made in exceptionCaught.
        LOGGER.debug("{} channel unregistered", ctx.name());
        // Removes this client so the connection manager stops tracking a channel that is gone.
        connectionManager.deRegisterClient(clientIdentifier);
        // Passing the event on lets later handlers in the pipeline see it too.
        super.channelUnregistered(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception, including a failed deserialize or an unexpected message type, ends the
        // connection instead of producing a reply.
        LOGGER.error("Exception while serving client {}, closing its connection", clientIdentifier, cause);
        // The client is deregistered before the close, so the manager drops it even before the
        // channel finishes closing.
        connectionManager.deRegisterClient(clientIdentifier);
        ctx.close();
    }
}
