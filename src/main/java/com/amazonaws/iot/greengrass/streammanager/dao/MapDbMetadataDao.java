/*
 * Keeps key-value metadata in a named MapDB hash map whose keys and values are encoded by
 * CborSerializer. Every put and delete commits the DB right after changing the map, while reads go
 * straight to the live map.
 */
package com.amazonaws.iot.greengrass.streammanager.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;

public class MapDbMetadataDao<K, V> implements MetadataDao<K, V> {
    private final DB db;
    private final ConcurrentMap<K, V> data;
    private final CborSerializer<K> keySerializer;
    private final CborSerializer<V> valSerializer;


    public MapDbMetadataDao(DB db, String mapName, Class<K> keyClass, Class<V> valueClass) {
        this.db = db;
        this.keySerializer = new CborSerializer<>(keyClass);
        this.valSerializer = new CborSerializer<>(valueClass);

        // createOrOpen reuses an existing map of this name, so opening the same name in the same
        // DB again yields the stored entries.
        this.data = db.hashMap(mapName).keySerializer(keySerializer).valueSerializer(valSerializer).createOrOpen();
    }

    @Override
    public Optional<V> get(K key) {
        return Optional.ofNullable(data.get(key));
    }

    @Override
    public List<V> listAllObjects() {
        return new ArrayList<>(data.values());
    }

    @Override
    public Set<K> listAllKeys() {
        // The key and entry sets are views of the map, not copies; only listAllObjects copies into
        // a new list.
        return data.keySet();
    }

    @Override
    public Set<Map.Entry<K, V>> getEntrySet() {
        return data.entrySet();
    }

    @Override
    public void put(K key, V value) {
        data.put(key, value);
        db.commit();
    }

    @Override
    public void delete(K key) {
        data.remove(key);
        db.commit();
    }
}
