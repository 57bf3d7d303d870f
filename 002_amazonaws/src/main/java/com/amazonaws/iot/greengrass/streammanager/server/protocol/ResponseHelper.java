package com.amazonaws.iot.greengrass.streammanager.server.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamInfo;
import com.amazonaws.greengrass.streammanager.protocol.AppendMessageResponse;
import com.amazonaws.greengrass.streammanager.protocol.ConnectResponse;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DeleteMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.LengthFramer;
import com.amazonaws.greengrass.streammanager.protocol.ListStreamsResponse;
import com.amazonaws.greengrass.streammanager.protocol.MessageFrame;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serialises responses into frames and writes them; payload size is checked before anything
 * reaches the channel.
 */
public class ResponseHelper extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void sendResponse(CreateMessageStreamResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.CreateMessageStreamResponse);
    }

    public static void sendResponse(DeleteMessageStreamResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.DeleteMessageStreamResponse);
    }

    public static void sendResponse(AppendMessageResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.AppendMessageResponse);
    }

    public static void sendResponse(ReadMessagesResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.ReadMessagesResponse);
    }

    /**
     * If the full list is too large for one frame, a second reply is sent with status
     * ResponsePayloadTooLarge and an empty stream list, so the client still gets an answer for its
     * request id.
     */
    public static void sendResponse(ListStreamsResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        if (!sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.ListStreamsResponse)) {
            response.setStatus(ResponseStatusCode.ResponsePayloadTooLarge);
            response.setErrorMessage("");
            response.setStreams(new ArrayList<>());
            // The result of this retry is ignored; with the list emptied it is expected to fit.
            sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                    Operation.ListStreamsResponse);
        }
    }

    public static void sendResponse(DescribeMessageStreamResponse response, ChannelHandlerContext ctx)
            throws JsonProcessingException {
        // Same fallback as for list responses: an oversized description is replaced by an empty
        // MessageStreamInfo and a too-large status.
        if (!sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                Operation.DescribeMessageStreamResponse)) {
            response.setStatus(ResponseStatusCode.ResponsePayloadTooLarge);
            response.setErrorMessage("");
            response.setMessageStreamInfo(new MessageStreamInfo());
            sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx,
                    Operation.DescribeMessageStreamResponse);
        }
    }

    /**
     * With closeWhenDone set, the channel closes once the write completes, for example after a
     * rejected connect.
     */
    static void sendResponse(ConnectResponse response, ChannelHandlerContext ctx, boolean closeWhenDone)
            throws JsonProcessingException {
        sendResponse(response, response.getRequestId(), response.getStatus().name(), ctx, Operation.ConnectResponse,
                closeWhenDone);
    }

    private static boolean sendResponse(Object response, String requestId, String status, ChannelHandlerContext ctx,
                                              Operation op)
            throws JsonProcessingException {
        return sendResponse(response, requestId, status, ctx, op, false);
    }

    /**
     * Returns false, without writing anything, when the serialised frame exceeds the allowed frame
     * size; overloads without a fallback drop the response silently in that case.
     */
    private static boolean sendResponse(Object response, String requestId, String status, ChannelHandlerContext ctx,
                                              Operation op, boolean closeWhenDone)
            throws JsonProcessingException {
        byte[] buf = SerDesUtil.serialize(response);
        MessageFrame resMessageFrame = new MessageFrame(op, buf);
        if (!LengthFramer.isFrameSizeValid(resMessageFrame)) {
            return false;
        }
        LOGGER.trace("Responding with: {}. Operation: {}", response, op.name());
        ChannelFuture future = ctx.writeAndFlush(resMessageFrame);
        if (closeWhenDone) {
            // Closing is tied to the write future so the response is flushed before the connection
            // ends.
            future.addListener(ChannelFutureListener.CLOSE);
        }
        LOGGER.debug("Respond request {} with status {}", requestId, status);
        return true;
    }
}
