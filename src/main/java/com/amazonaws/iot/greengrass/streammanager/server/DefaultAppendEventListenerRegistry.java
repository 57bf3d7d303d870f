/*
 * Keeps an in-memory map from stream name to a set of listeners, and synchronizes the three
 * interface methods on the instance. As a result, registration changes never interleave with a
 * notification. Because a set is used, registering the same listener twice for a stream keeps one
 * entry, and it is notified once per append.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DefaultAppendEventListenerRegistry implements AppendEventListenerRegistry {
    /**
     * Not thread-safe by itself; the public methods guard it with the instance lock.
     */
    private final Map<String, Set<AppendEventListener>> listenersMap = new HashMap<>();

    @Override
    public synchronized void notifyListeners(final String streamName, final long messageSequenceNumber) {
        Set<AppendEventListener> listenerSet = listenersMap.get(streamName);
        if (listenerSet == null) {
            return;
        }

        // Callbacks run on the notifying thread while the lock is held, so a slow listener delays
        // every register and deregister call.
        listenerSet.forEach(l -> l.onAppend(messageSequenceNumber));
    }

    @Override
    public synchronized void registerListener(final String streamName, final AppendEventListener listener) {
        Set<AppendEventListener> newListenerSet = new HashSet<>();
        // putIfAbsent returns null when the new set was stored, so the listener goes into that
        // fresh set; otherwise it joins the existing one.
        Set<AppendEventListener> listenerSet = listenersMap.putIfAbsent(streamName, newListenerSet);
        if (listenerSet == null) {
            newListenerSet.add(listener);
        } else {
            listenerSet.add(listener);
        }
    }

    @Override
    public synchronized void deregisterListener(final String streamName, final AppendEventListener listener) {
        Set<AppendEventListener> listenerSet = listenersMap.get(streamName);
        if (listenerSet == null) {
            return;
        }

        // Unknown streams and listeners are ignored. A set left empty stays in the map.
        listenerSet.remove(listener);
    }

    /**
     * Returns the listeners registered to a stream.
     *
     * @param streamName name of stream
     * @return a set of listeners registered to the stream name
     */
    @Nullable
    Set<AppendEventListener> getListeners(final String streamName) {
        // Returns the live set, or null for a stream that never had a listener registered.
        return listenersMap.get(streamName);
    }
}
