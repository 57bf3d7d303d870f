/*
 * Keeps, per stream name, a set of listeners and calls each one when notifyListeners is called for
 * that stream. All three interface methods are synchronized on the instance, so registering,
 * deregistering and notifying never interleave. Listeners run on the notifying thread while that
 * lock is held.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DefaultDeleteMessagesListenerRegistry implements DeleteMessagesListenerRegistry {
    private final Map<String, Set<DeleteMessagesListener>> listenersMap;

    public DefaultDeleteMessagesListenerRegistry() {
        this.listenersMap = new HashMap<>();
    }

    @Override
    public synchronized void notifyListeners(String streamName, long oldestSequenceNumber,
            String deleteReason) {
        Set<DeleteMessagesListener> listenerSet = listenersMap.get(streamName);
        if (listenerSet == null) {
            return;
        }
        // Iteration order is HashSet order, so the order of listener calls is unspecified.
        listenerSet.forEach(l -> l.onDelete(streamName, oldestSequenceNumber, deleteReason));
    }

    @Override
    public synchronized void registerListener(String streamName, DeleteMessagesListener listener) {
        Set<DeleteMessagesListener> newListenerSet = new HashSet<>();
        // putIfAbsent returns null when the name is new, and the empty set just inserted then
        // receives the listener. Otherwise the existing set is used and the new one is discarded.
        // A listener added twice is stored once.
        Set<DeleteMessagesListener> listenerSet = listenersMap.putIfAbsent(streamName, newListenerSet);
        if (listenerSet == null) {
            newListenerSet.add(listener);
        } else {
            listenerSet.add(listener);
        }
    }

    @Override
    public synchronized void deregisterListener(String streamName, DeleteMessagesListener listener) {
        Set<DeleteMessagesListener> listenerSet = listenersMap.get(streamName);
        if (listenerSet == null) {
            return;
        }
        // The set stays in the map even when it becomes empty.
        listenerSet.remove(listener);
    }

    @Nullable
    Set<DeleteMessagesListener> getListeners(String streamName) {
        return listenersMap.get(streamName);
    }
}
