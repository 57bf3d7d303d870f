// Stand-in for the host runtime's IPC library (com.amazonaws.greengrass.ipcsdk): the channel over
// which the service tells the host whether it started.
package com.amazonaws.greengrass.ipcsdk;

/**
 * Tells the host how the start of the service went.
 */
public interface StreamManagerIPCClient {
    /**
     * The service has started and accepts connections.
     */
    void notifyStarted();

    /**
     * The service could not start.
     *
     * @param errorMessage why it failed
     */
    void notifyFailedToStart(String errorMessage);
}
