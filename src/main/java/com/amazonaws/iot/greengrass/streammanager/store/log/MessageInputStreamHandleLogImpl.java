/*
 * Read handle over a MessageStreamLog that forwards each call to the log and adds only its own
 * closed flag. The handle counts as open only while neither it nor the log has been closed.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;

import javax.annotation.Nullable;

/**
 * Reads one stream's log. Closing the handle leaves the log open: the LogStore owns it.
 */
class MessageInputStreamHandleLogImpl implements MessageInputStreamHandle {
    private final MessageStreamLog log;
    /**
     * Volatile so that a close on one thread is seen by isOpen on another.
     */
    private volatile boolean closed;

    MessageInputStreamHandleLogImpl(final MessageStreamLog log) {
        this.log = log;
    }

    @Override
    public String getStreamName() {
        return log.getStreamName();
    }

    @Override
    public ReadMessagesResult read(final long sequenceNumber, final int maxCount) {
        // Passing null means no cap on the payload bytes returned.
        return log.read(sequenceNumber, maxCount, null);
    }

    /**
     * The third argument caps the payload bytes returned, as MessageStreamLog.read takes it.
     */
    @Override
    public ReadMessagesResult read(final long sequenceNumber, final int maxCount,
                                   @Nullable final Integer maxMessageSizeBytes) {
        return log.read(sequenceNumber, maxCount, maxMessageSizeBytes);
    }

    @Override
    public long getOldestSequenceNumber() {
        return log.getOldestSeqNum();
    }

    @Override
    public long getNewestSequenceNumber() {
        return log.getNewestSequenceNumber();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isOpen() {
        return !closed && !log.isClosed();
    }

    /**
     * Counts the stored messages after sequenceNumber: from 9 with messages 5 to 12 stored, 3.
     */
    @Override
    public long approximateMessagesAvailableAfter(final long sequenceNumber) {
        // Below the oldest stored message, counting starts just before the oldest: from 2 with
        // messages 5 to 12, max(2, 4) is 4, and 12 - 4 counts all 8. A sequenceNumber past the
        // newest gives 0 through the outer max.
        return Math.max(0, log.getNewestSequenceNumber() - Math.max(sequenceNumber, log.getOldestSeqNum() - 1));
    }
}
