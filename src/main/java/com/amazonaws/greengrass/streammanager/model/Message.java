/*
 * Carries one stream message as a mutable Lombok bean: @Data adds getters, setters, equals,
 * hashCode and toString, and each with-method sets one field and returns this so calls can chain.
 */
package com.amazonaws.greengrass.streammanager.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message of a stream: its sequence number, when it was appended (epoch milliseconds) and its payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    private String streamName;
    private Long sequenceNumber;
    /** Time of the append, in milliseconds since the epoch. */
    private Long ingestTime;
    private byte[] payload;

    public Message withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public Message withSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }

    public Message withIngestTime(Long ingestTime) {
        this.ingestTime = ingestTime;
        return this;
    }

    /**
     * Keeps the caller's array itself, not a copy, so changing that array later also changes this
     * message.
     */
    public Message withPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }
}
