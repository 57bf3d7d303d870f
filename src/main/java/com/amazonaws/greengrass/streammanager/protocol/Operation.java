/*
 * Maps each frame operation to its numeric wire code. Jackson writes a constant as value() and
 * reads a number back through fromValue. fromValue looks the number up in a map that is filled
 * once when the enum class loads.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Operation of a frame, sent as its one byte after the length. A request and its answer have their own codes;
 * Unknown stands for any code the server does not know.
 */
public enum Operation {

    /**
     * Wire codes are fixed by these numbers, not by declaration order; each fits a signed byte and must stay unique.
     */
    Unknown(0L),
    Connect(1L),
    ConnectResponse(2L),
    CreateMessageStream(3L),
    CreateMessageStreamResponse(4L),
    DeleteMessageStream(5L),
    DeleteMessageStreamResponse(6L),
    AppendMessage(7L),
    AppendMessageResponse(8L),
    ReadMessages(9L),
    ReadMessagesResponse(10L),
    ListStreams(11L),
    ListStreamsResponse(12L),
    DescribeMessageStream(13L),
    DescribeMessageStreamResponse(14L),
    UpdateMessageStream(15L),
    UpdateMessageStreamResponse(16L),
    /**
     * Adding a constant needs a code that no other constant uses, because the lookup map keeps one
     * constant per code.
     */
    UnknownOperationError(17L);

    private final Long value;

    /**
     * Keyed by wire code. If two constants shared a code, the one declared later would replace the
     * earlier one here, and fromValue could never return the earlier one.
     */
    private static final Map<Long, Operation> CONSTANTS = new HashMap<>();

    static {
        // Enum constants are created before this static block runs, so values() is complete and
        // every code is registered before fromValue can be called.
        for (Operation c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    Operation(Long value) {
        this.value = value;
    }

    @JsonValue
    public Long value() {
        return this.value;
    }

    /**
     * Looks up a constant by its value; an unknown value or null throws IllegalArgumentException.
     */
    @JsonCreator
    public static Operation fromValue(Long value) {
        // HashMap accepts a null key and returns null for it, so a null value also reaches the
        // throw below. The exception message is just the code, for example "99" or "null".
        Operation constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        }
        return constant;
    }
}
