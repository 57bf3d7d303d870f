/*
 * Maps each numeric status code to a named constant and back. Jackson writes a constant as its
 * Long through value() and reads a Long back through fromValue. fromValue looks the number up in a
 * map that the static block fills from values() once, when the enum class initializes.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

// CHECKSTYLE:OFF
public enum ResponseStatusCode {

    Success(0L),
    UnknownFailure(1L),
    Unauthorized(2L),
    InvalidRequest(3L),
    RequestPayloadTooLarge(4L),
    ResourceNotFound(5L),
    ServerTimeout(6L),
    ResponsePayloadTooLarge(7L),
    UnsupportedConnectVersion(8L),
    UnexpectedOperation(9L),
    UnsupportedProtocolVersion(10L),
    InvalidProtocolVersion(11L),
    FailedToConnect(12L),
    NotEnoughMessages(13L),
    MessageStoreReadError(14L),
    UnknownOperation(15L);
    private final Long value;

    private static final Map<Long, ResponseStatusCode> CONSTANTS = new HashMap<>();

    static {
        for (ResponseStatusCode c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private ResponseStatusCode(Long value) {
        this.value = value;
    }

    @JsonValue
    public Long value() {
        return this.value;
    }

    @JsonCreator
    public static ResponseStatusCode fromValue(Long value) {
        // HashMap.get also takes null, so a null input reaches the throw below and gives message
        // "null". For example, 5L returns ResourceNotFound, while 16L throws
        // IllegalArgumentException("16").
        ResponseStatusCode constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value + "");
        } else {
            return constant;
        }
    }
}
