package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.StorageStatus;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;

import java.util.Set;

/**
 * Stream lifecycle and handle factory; lookups by name throw StoreException, and close ends the
 * whole store.
 */
public interface Store {
    void createMessageStream(MessageStreamDefinition streamDefinition) throws StoreException;

    void deleteMessageStream(String streamName) throws StoreException;

    /**
     * Replace the definition of an existing stream; its name and persistence stay the same.
     *
     * @param streamDefinition the new definition
     */
    void updateMessageStream(MessageStreamDefinition streamDefinition) throws StoreException;

    /**
     * Get the definition of a stream.
     *
     * @param streamName name of the stream
     * @return stream definition
     */
    MessageStreamDefinition getMessageStreamDefinition(String streamName) throws StoreException;

    /**
     * Get the storage status of a stream.
     *
     * @param streamName name of the stream
     * @return stream status information
     */
    StorageStatus getStorageStatus(String streamName) throws StoreException;

    MessageInputStreamHandle openMessageInputStream(String streamName) throws StoreException;

    MessageOutputStreamHandle openMessageOutputStream(String streamName) throws StoreException;

    /**
     * Only stream names are returned; use the per-stream methods for details.
     */
    Set<String> listMessageStreamNames();

    void close();
}
