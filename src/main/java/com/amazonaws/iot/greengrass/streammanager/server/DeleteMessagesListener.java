/*
 * Callback receiving a stream name, an oldest sequence number and a delete reason.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

public interface DeleteMessagesListener {
    void onDelete(String streamName, Long oldestSequenceNumber, String deleteReason);
}
