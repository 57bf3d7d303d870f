/*
 * Serves one read-messages request from a client on a Netty channel and runs as a task. run works
 * out the read window from the stream's oldest and newest sequence numbers and the optional
 * request options. It then either answers at once, or waits for enough messages by registering a
 * listener in the append-event registry, or gives up. After that it reads from the stream handle
 * and sends one response per outcome through sendResponse, which serializes the response, checks
 * the frame size against the length framer and writes it to the channel. Any throwable becomes an
 * error response that carries the request id.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.model.ReadMessagesOptions;
import com.amazonaws.greengrass.streammanager.protocol.LengthFramer;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.OutputStreamMessageFrame;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesRequest;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SequenceNumberAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadMessagesRequestHandler implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Handle for the requested stream; it supplies the sequence-number bounds and performs the
     * read.
     */
    private final MessageInputStreamHandle inputStreamHandle;
    /**
     * Registry where the long-poll listener is added for the stream and removed once waiting ends.
     */
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final ChannelHandlerContext ctx;
    private final ReadMessagesRequest request;

    /**
     * Constructor.
     *
     * @param inputStreamHandle         MessageInputStreamHandle for a given stream
     * @param appendEventListenerRegistry registry for appending events
     * @param ctx                       the channel this data is sending on
     * @param request                   the request object
     */
    public ReadMessagesRequestHandler(MessageInputStreamHandle inputStreamHandle, AppendEventListenerRegistry appendEventListenerRegistry, ChannelHandlerContext ctx, ReadMessagesRequest request) {
        this.inputStreamHandle = inputStreamHandle;
        this.appendEventListenerRegistry = appendEventListenerRegistry;
        this.ctx = ctx;
        this.request = request;
    }

    @Override
    public void run() {
        LOGGER.debug("Handle readMessages request, requestId {}", request.getRequestId());
        try {
            // A validation failure throws here and is answered by the catch block below with the
            // mapped error code.
            InputValidation.validateRequest(request);

            // Default values
            long oldestMessageSeqNum = inputStreamHandle.getOldestSequenceNumber();
            long newestMessageSeqNum = inputStreamHandle.getNewestSequenceNumber();
            // Without options the read starts at the oldest message, needs and returns one
            // message, and does not wait.
            long startSequenceNumber = oldestMessageSeqNum;
            long minMessageCount = 1;
            long maxMessageCount = 1;
            long readTimeout = 0;

            if (request.getReadMessagesOptions() != null) {
                ReadMessagesOptions options = request.getReadMessagesOptions();
                if (options.getDesiredStartSequenceNumber() != null) {
                    startSequenceNumber = options.getDesiredStartSequenceNumber();
                }
                if (options.getMinMessageCount() != null) {
                    minMessageCount = options.getMinMessageCount();
                }
                if (options.getMaxMessageCount() != null) {
                    maxMessageCount = options.getMaxMessageCount();
                }
                if (options.getReadTimeoutMillis() != null) {
                    readTimeout = options.getReadTimeoutMillis();
                }
            }
            // A max below min is raised to min, so a read never asks for fewer messages than it
            // must return; e.g. min 5 and max 2 read up to 5.
            if (maxMessageCount < minMessageCount) {
                maxMessageCount = minMessageCount;
            }
            // A start point that is already gone from the stream is moved up to the oldest kept
            // message instead of being rejected.
            if (startSequenceNumber < oldestMessageSeqNum) {
                startSequenceNumber = oldestMessageSeqNum;
            }
            // A start past the newest message can only succeed by waiting. With a timeout it goes
            // on to the long-poll path, because the available count below is then zero or
            // negative.
            if (startSequenceNumber > newestMessageSeqNum && readTimeout == 0) {
                // not enough messages to return, and did not set timeout
                ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                        ResponseStatusCode.NotEnoughMessages,
                        "desired starting sequence number is greater than the last sequence number of the stream");
                sendResponse(response, ctx, Operation.ReadMessagesResponse);
                return;
            }

            // Counts the messages from start to newest inclusive; e.g. oldest 10, newest 14 and
            // start 12 give 3, and with min 2 and max 5 the read takes min(3, 5) = 3 messages from
            // 12.
            long availableMessageCount = newestMessageSeqNum - startSequenceNumber + 1;
            int numOfMsgRead;
            if (availableMessageCount >= minMessageCount) {
                numOfMsgRead = (int) Math.min(availableMessageCount, maxMessageCount);
            } else {
                if (readTimeout == 0) {
                    // not enough messages to return, and did not set timeout
                    ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                            ResponseStatusCode.NotEnoughMessages, "not enough messages to return");
                    sendResponse(response, ctx, Operation.ReadMessagesResponse);
                    return;
                } else {
                    // long poll
                    numOfMsgRead = (int) minMessageCount;
                    // The listener waits for the sequence number of the last required message;
                    // e.g. start 12 and min 5 wait for 16. After waking, exactly min messages are
                    // read, even if more have been appended by then.
                    SequenceNumberAppendListener listener = new SequenceNumberAppendListener(startSequenceNumber + numOfMsgRead - 1);
                    appendEventListenerRegistry.registerListener(request.getStreamName(), listener);
                    // Deregistration has to run after await in every case, also when the wait is
                    // interrupted or throws, or the registry keeps a listener for this finished request.
                    boolean timedOut;
                    try {
                        // await returns false when the timeout runs out before the target sequence
                        // number is appended.
                        timedOut = !listener.await(Duration.ofMillis(readTimeout));
                    } finally {
                        appendEventListenerRegistry.deregisterListener(request.getStreamName(), listener);
                    }
                    if (timedOut) {
                        // timed out before enough messages were appended
                        ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                                ResponseStatusCode.NotEnoughMessages, "not enough messages to return before time out");
                        sendResponse(response, ctx, Operation.ReadMessagesResponse);
                        return;
                    }
                }
            }

            LOGGER.debug("start reading {} data points from sequence number {}", numOfMsgRead, startSequenceNumber);
            // The store may return fewer messages than asked for; the checks below decide between
            // a store error and too few messages.
            ReadMessagesResult result = inputStreamHandle.read(startSequenceNumber, numOfMsgRead);

            // A short result with a recorded error is reported as a store read error with that
            // error's message, and a short result without one gets NotEnoughMessages. If at least
            // min messages came back, any recorded error is ignored and the messages are returned.
            if (result.getMessages().size() < minMessageCount && result.getLastError() != null) {
                ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                        ResponseStatusCode.MessageStoreReadError, result.getLastError().getMessage());
                sendResponse(response, ctx, Operation.ReadMessagesResponse);
                return;
            }

            if (result.getMessages().size() < minMessageCount) {
                ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(),
                        ResponseStatusCode.NotEnoughMessages, "not enough messages to return");
                sendResponse(response, ctx, Operation.ReadMessagesResponse);
                return;
            }

            // Successful read
            ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), result.getMessages(),
                    ResponseStatusCode.Success, "");
            sendResponse(response, ctx, Operation.ReadMessagesResponse);
        } catch (Throwable t) {
            // The lambda logs the request id and the error; the code and message that
            // ExceptionHandler returns become the response status, sent like any other response.
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(t, (error) -> {
                LOGGER.error("Unhandled exception when reading messages for request {}", request.getRequestId(), error);
                return null;
            });

            ReadMessagesResponse response = new ReadMessagesResponse(request.getRequestId(), Collections.emptyList(), err.getCode(), err.getMessage());
            sendResponse(response, ctx, Operation.ReadMessagesResponse);
        }
    }

    /**
     * Sends response as one length-framed message of operation op. The body is serialized into a
     * pooled composite buffer and framed with the bytes written. If the framer rejects the frame
     * size, the buffer is reused for a ResponsePayloadTooLarge response with no messages and the
     * same request id, so the client still gets an answer. An IOException is only logged, and
     * nothing is written.
     */
    private static void sendResponse(ReadMessagesResponse response, ChannelHandlerContext ctx, Operation op) {
        try {
            ByteBufOutputStream out =
                    new ByteBufOutputStream(PooledByteBufAllocator.DEFAULT.compositeBuffer());
            SerDesUtil.serialize(out, response);
            OutputStreamMessageFrame resMessageFrame =
                    new OutputStreamMessageFrame(op, out, out.writtenBytes());
            if (!LengthFramer.isFrameSizeValid(resMessageFrame)) {
                // replace the oversized payload with an error response
                response =
                        new ReadMessagesResponse().withMessages(Collections.emptyList())
                                .withStatus(ResponseStatusCode.ResponsePayloadTooLarge)
                                .withErrorMessage("Response payload was too large")
                                .withRequestId(response.getRequestId());
                // Clearing resets the buffer so the smaller error body replaces the oversized one
                // instead of being appended after it.
                out.buffer().clear();
                SerDesUtil.serialize(out, response);
                resMessageFrame = new OutputStreamMessageFrame(op, out, out.writtenBytes());
            }

            ctx.writeAndFlush(resMessageFrame);
            // Logs the status of the response actually sent, which after a replacement is
            // ResponsePayloadTooLarge.
            LOGGER.debug("Responded request {} with status {}", response.getRequestId(), response.getStatus());
        } catch (IOException e) {
            LOGGER.error("Encountered IOException", e);
        }
    }
}
