/*
 * Storage contract for keyed metadata: lookup with an empty Optional when absent, listings of
 * keys, values and entries, put and delete.
 */
package com.amazonaws.iot.greengrass.streammanager.dao;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface MetadataDao<K, V> {
    Optional<V> get(K key);
    List<V> listAllObjects();
    Set<K> listAllKeys();

    Set<Map.Entry<K, V>> getEntrySet();

    void put(K key, V value);
    void delete(K key);
}
