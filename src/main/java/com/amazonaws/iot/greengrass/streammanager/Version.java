package com.amazonaws.iot.greengrass.streammanager;

/**
 * The class holding version information.
 */
public final class Version {

    /**
     * Version string reported by this service.
     */
    public static final String STREAM_MANAGER_VERSION = "1.0";

    private Version() {
    }
}
