/*
 * Per-stream subscription to delete events: listeners are registered and deregistered by stream
 * name, and notifyListeners passes an event to that stream's listeners.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

public interface DeleteMessagesListenerRegistry {
    void notifyListeners(String streamName, long oldestSequenceNumber, String deleteReason);

    void registerListener(String streamName, DeleteMessagesListener listener);

    void deregisterListener(String streamName, DeleteMessagesListener listener);
}
