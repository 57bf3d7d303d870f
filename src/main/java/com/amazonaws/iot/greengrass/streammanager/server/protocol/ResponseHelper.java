/*
 * Serializes protocol responses, frames each one with its operation type and writes it to a Netty
 * channel. Each typed overload picks the Operation and passes the request id and the status name,
 * which are used only for logging, to the private six-argument method. That method serializes into
 * a pooled buffer, checks the frame size, and then writes and flushes. When a read, list or
 * describe response is too large, it is resent with status ResponsePayloadTooLarge and an empty
 * body under the same request id. For the other types the false result is ignored and nothing is
 * written. Only the connect overload can ask for the channel to be closed after the write.
 */
package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamInfo;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageResponse;
import com.amazonaws.greengrass.streammanager.protocol.ConnectResponse;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.LengthFramer;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsResponse;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.OutputStreamMessageFrame;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.greengrass.streammanager.protocol.UnknownOperationError;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamResponse;

import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every method is static and takes the handler context of the caller's channel.
 */
public class ResponseHelper extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Answers a request whose operation was not recognised; the request id and status come from
     * the error object itself.
     */
    public static void sendResponse(final UnknownOperationError errorResponse,
                                    final ChannelHandlerContext ctx) throws IOException {
        sendResponse(errorResponse, errorResponse.getRequestId(), errorResponse.getStatus().name(),
                ctx,
                Operation.UnknownOperationError);
    }

    public static void sendResponse(final CreateMessageStreamResponse response,
                                    final ChannelHandlerContext ctx) throws IOException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.CreateMessageStreamResponse);
    }

    public static void sendResponse(final UpdateMessageStreamResponse response,
                                    final ChannelHandlerContext ctx) throws IOException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.UpdateMessageStreamResponse);
    }

    public static void sendResponse(final DeleteMessageStreamResponse response,
                                    final ChannelHandlerContext ctx) throws IOException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.DeleteMessageStreamResponse);
    }

    public static void sendResponse(final AppendMessageResponse response,
                                    final ChannelHandlerContext ctx) throws IOException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.AppendMessageResponse);
    }

    public static void sendResponse(final ReadMessagesResponse response,
                                    final ChannelHandlerContext ctx) throws IOException {
        // False means the serialized frame was over the size limit and nothing was written.
        boolean responseSent = sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.ReadMessagesResponse);

        if (!responseSent) {
            // The request id is kept so the client can match this reply. The status is changed
            // before resending, so the log line reports ResponsePayloadTooLarge.
            response.setStatus(ResponseStatusCode.ResponsePayloadTooLarge);
            response.setErrorMessage("");
            // Dropping the messages removes almost all of the payload; the result of the second
            // send is not checked.
            response.setMessages(new ArrayList<>());
            sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.ReadMessagesResponse);
        }
    }

    public static void sendResponse(final ListStreamsResponse response, final ChannelHandlerContext ctx)
            throws IOException {
        boolean responseSent = sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.ListStreamsResponse);

        if (!responseSent) {
            response.setStatus(ResponseStatusCode.ResponsePayloadTooLarge);
            response.setErrorMessage("");
            // As for reads, only the stream list is cleared.
            response.setStreams(new ArrayList<>());
            sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.ListStreamsResponse);
        }
    }

    public static void sendResponse(final DescribeMessageStreamResponse response, final ChannelHandlerContext ctx)
            throws IOException {
        boolean responseSent = sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.DescribeMessageStreamResponse);

        if (!responseSent) {
            response.setStatus(ResponseStatusCode.ResponsePayloadTooLarge);
            response.setErrorMessage("");
            // A new empty info object replaces the full description, leaving only the id and
            // status to carry meaning.
            response.setMessageStreamInfo(new MessageStreamInfo());
            sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.DescribeMessageStreamResponse);
        }
    }

    /**
     * Package-private; when closeWhenDone is true the channel is closed once the write completes,
     * whether it succeeded or failed.
     */
    static void sendResponse(final ConnectResponse response,
                                    final ChannelHandlerContext ctx,
                             final boolean closeWhenDone) throws IOException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(),
                ctx,
                Operation.ConnectResponse,
                closeWhenDone);
    }

    /**
     * Shared path for every response that leaves the channel open.
     */
    private static boolean sendResponse(final Object response, final String requestId, final String status,
                                        final ChannelHandlerContext ctx,
                                        final Operation op) throws IOException {
        return sendResponse(response, requestId, status, ctx, op, false);
    }

    private static boolean sendResponse(final Object response, final String requestId, final String status,
                                        final ChannelHandlerContext ctx,
                                        final Operation op, boolean closeWhenDone) throws IOException {
        // The composite buffer comes from Netty's pooled allocator and is reference-counted, so
        // every path that does not hand it to the channel must release it.
        ByteBufOutputStream out = new ByteBufOutputStream(PooledByteBufAllocator.DEFAULT.compositeBuffer());
        try {
            SerDesUtil.serialize(out, response);
        } catch (IOException | RuntimeException e) {
            out.buffer().release();
            throw e;
        }
        // The frame carries the operation and the number of serialized bytes, so its size is known
        // before anything is written.
        OutputStreamMessageFrame resMessageFrame = new OutputStreamMessageFrame(op, out, out.writtenBytes());

        // A frame that is not sent is released here; a sent one is released once it is written.
        if (!LengthFramer.isFrameSizeValid(resMessageFrame)) {
            out.buffer().release();
            return false;
        }

        LOGGER.trace("Responding with: {}. Operation: {}", response, op.name());
        // writeAndFlush is asynchronous: true means the frame was queued, and a later write
        // failure shows only in the returned future.
        ChannelFuture future = ctx.writeAndFlush(resMessageFrame);
        if (closeWhenDone) {
            future.addListener(ChannelFutureListener.CLOSE);
        }

        LOGGER.debug("Respond request {} with status {}", requestId, status);
        return true;
    }
}
