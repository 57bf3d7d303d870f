package com.amazonaws.iot.greengrass.streammanager.server;

/**
 * Listener that takes the latest sequence number that the stream appended.
 */
public interface AppendEventListener {
    /**
     * Called whenever a message was successfully persisted to the stream.
     *
     * @param appendedSeqNum sequence number of the message persisted to the stream.
     */
    void onAppend(long appendedSeqNum);
}
