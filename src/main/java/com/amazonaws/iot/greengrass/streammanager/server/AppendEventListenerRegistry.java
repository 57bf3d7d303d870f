/*
 * Keys append listeners by stream name. After a message is persisted, the appender calls
 * notifyListeners, and every listener registered for that stream receives the new sequence number.
 * Listeners are added and removed per stream-and-listener pair; a removed listener receives no
 * further events, so a waiter whose listener was removed is never woken.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

public interface AppendEventListenerRegistry {
    /**
     * Notifies all listeners on this stream that their listened for event has been triggered.
     *
     * @param streamName stream name that appended event to
     * @param messageSequenceNumber sequence number of the message appended
     */
    void notifyListeners(String streamName, long messageSequenceNumber);

    /**
     * Registers a listener. An event listener will be fired when an event occurs. An event is whenever a message
     * is successfully appended to this stream.
     *
     * @param streamName the name of the stream
     * @param listener listener to send event notifications to
     */
    void registerListener(String streamName, AppendEventListener listener);

    /**
     * Deregisters a listener. This should be used if for example the client closed. If the client remains open,
     * this should not be used as no more events will fire.
     *
     * @param streamName the name of the stream
     * @param listener listener to be removed
     */
    void deregisterListener(String streamName, AppendEventListener listener);
}
