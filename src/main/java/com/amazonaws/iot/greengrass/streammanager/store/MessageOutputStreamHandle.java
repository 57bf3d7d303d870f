package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;

/**
 * Write-side handle on one stream, opened from the Store.
 */
public interface MessageOutputStreamHandle {
    String getStreamName();

    /**
     * Write multiple messages.
     *
     * @param messages array of {@link Message}s to write
     * @return the number of messages successfully written
     */
    int write(Message[] messages);

    /**
     * Write a message.
     *
     * @param message the message payload
     * @return sequence number assigned to message
     * @throws StoreException if the message could not be written to the store
     * @throws BadRequestException if the message is rejected
     */
    long write(byte[] message) throws StoreException, BadRequestException;

    void close();

    boolean isOpen();
}
