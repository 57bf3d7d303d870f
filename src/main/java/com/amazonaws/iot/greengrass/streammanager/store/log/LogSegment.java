/*
 * Contract between a stream's log and its segments: the newest segment takes appends, any segment
 * is read by sequence number with errors folded into the result, and getters report size, range
 * and the newest message time. A segment's life ends in close or in delete, and deleteImmediately
 * tells the caller which deletion path to take.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;

import java.io.Closeable;
import java.time.Instant;

import javax.annotation.Nullable;

/**
 * A run of messages with contiguous sequence numbers from getBaseSeqNum() up to, not including,
 * getNextSeqNum(). Only the newest segment of a stream is appended to.
 */
interface LogSegment extends Closeable {
    /**
     * Appends a message.
     *
     * @param data the payload
     * @return the sequence number given to it
     * @throws StoreException if it could not be written
     */
    long append(byte[] data) throws StoreException;

    /**
     * Reads up to n messages from desiredSeqNum. Errors are returned in lastError, with the
     * messages read before them.
     *
     * @param maxMessageSizeBytes cap on the payload bytes returned, or null for none
     */
    ReadMessagesResult read(long desiredSeqNum, int n, @Nullable Integer maxMessageSizeBytes);

    /**
     * The bytes the segment's messages take, headers included.
     */
    long getTotalBytes();

    /**
     * The first sequence number the segment covers.
     */
    long getBaseSeqNum();

    /**
     * One past the newest message, and equal to the base when the segment is empty, so the message
     * count is next minus base: base 100 and next 125 hold 25 messages.
     */
    long getNextSeqNum();

    /**
     * The ingest time of the newest message, EPOCH when there is none.
     */
    Instant getLastMessageTime();

    /**
     * Whether a removed segment is deleted at once or handed to the DeletionTaskManager.
     */
    boolean deleteImmediately();

    /**
     * Deletes the segment's data; no other method may be called afterwards.
     *
     * @return true if it is all gone, false to be tried again
     */
    boolean delete() throws StoreIOException;
}
