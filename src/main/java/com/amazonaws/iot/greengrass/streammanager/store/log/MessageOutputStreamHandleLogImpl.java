/*
 * Write handle over a MessageStreamLog. The array write appends the payloads one by one and
 * reports how many got in, keeping the error to a log line; the single write returns the new
 * sequence number and lets errors propagate.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.store.MessageOutputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Appends to one stream's log. Closing the handle leaves the log open: the LogStore owns it.
 */
class MessageOutputStreamHandleLogImpl implements MessageOutputStreamHandle {
    private static final Logger LOGGER = LogManager.getLogger();
    private final MessageStreamLog log;
    /**
     * Volatile so that a close on one thread is seen by isOpen on another.
     */
    private volatile boolean closed;

    MessageOutputStreamHandleLogImpl(final MessageStreamLog log) {
        this.log = log;
    }

    @Override
    public String getStreamName() {
        return log.getStreamName();
    }

    /**
     * Appends the payloads in order and stops at the first that fails.
     */
    @Override
    public int write(final Message[] messages) {
        // For example, with three messages where the second fails, the first stays in the log, the
        // third is never tried, and 1 is returned; the caller learns of the failure only from that
        // count and the warning.
        int written = 0;
        for (Message message : messages) {
            try {
                log.append(message.getPayload());
            } catch (StoreException | BadRequestException e) {
                LOGGER.warn("Unable to append to stream {}", log.getStreamName(), e);
                break;
            }
            written++;
        }
        return written;
    }

    @Override
    public long write(final byte[] message) throws StoreException, BadRequestException {
        // Returns the sequence number the log gave the message.
        return log.append(message);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isOpen() {
        return !closed && !log.isClosed();
    }
}
