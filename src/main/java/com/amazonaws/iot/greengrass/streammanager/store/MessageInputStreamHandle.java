package com.amazonaws.iot.greengrass.streammanager.store;

import javax.annotation.Nullable;

/**
 * Read-side handle on one stream; it is opened from the Store and closed by its user.
 */
public interface MessageInputStreamHandle {
    String getStreamName();

    /**
     * Read messages starting at a given sequence number.
     *
     * @param sequenceNumber sequence number to read data from
     * @param maxCount the maximum number of messages to return
     * @return {@link ReadMessagesResult} holding the messages read
     */
    ReadMessagesResult read(long sequenceNumber, int maxCount);

    /**
     * Read messages starting at a given sequence number.
     *
     * @param sequenceNumber sequence number to read data from
     * @param maxCount the maximum number of messages to return
     * @param maxMessageSizeBytes cap on the payload bytes returned, or null for none
     * @return {@link ReadMessagesResult} holding the messages read
     */
    ReadMessagesResult read(long sequenceNumber, int maxCount, @Nullable Integer maxMessageSizeBytes);

    /**
     * Get the oldest sequence number in this stream.
     *
     * @return sequence number
     */
    long getOldestSequenceNumber();

    /**
     * Get the newest sequence number in this stream.
     *
     * @return sequence number
     */
    long getNewestSequenceNumber();

    void close();

    boolean isOpen();

    /**
     * Given a sequence number, return the approximate number of messages available after that sequence number.
     */
    long approximateMessagesAvailableAfter(long sequenceNumber);
}
