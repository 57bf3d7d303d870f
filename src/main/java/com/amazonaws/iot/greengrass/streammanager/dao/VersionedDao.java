/*
 * Gives each persisted metadata object a fixed format version and the name of the map it lives in,
 * both set once by the subclass constructor.
 */
package com.amazonaws.iot.greengrass.streammanager.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base of the objects kept in the metadata store. Each subclass names the version of its stored
 * format, which is written with the data, and the key of the MapDB map that holds it, which is not.
 */
public abstract class VersionedDao {
    private final int version;
    private final String mapDBKey;

    /**
     * Neither value has a setter, so both stay as the subclass constructor set them.
     */
    protected VersionedDao(int version, String key) {
        this.version = version;
        this.mapDBKey = key;
    }

    /**
     * Version of the stored format.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Name of the MapDB map that holds objects of this class.
     */
    @JsonIgnore
    public String getMapDBKey() {
        return mapDBKey;
    }
}
