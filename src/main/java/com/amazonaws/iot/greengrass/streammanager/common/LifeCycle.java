package com.amazonaws.iot.greengrass.streammanager.common;

/**
 * A common interface used for objects that run for a long period of time.
 */
public interface LifeCycle {
    /**
     * Starts the long-running work.
     */
    void start();

    void stop();
}
