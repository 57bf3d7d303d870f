/*
 * Reports start success or failure to the host runtime through an IPC client that the factory may
 * or may not supply; with no client the call does nothing.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.greengrass.ipcsdk.StreamManagerIPCClient;

import java.util.Optional;

/**
 * Tells the host runtime whether the service started, when the host's IPC client is available.
 */
public class GGCHelper {
    /**
     * One factory per helper; create is called on every notice, so each notice asks for a client
     * anew instead of keeping one.
     */
    private final StreamManagerIPCClientFactory ipcClientFactory = new StreamManagerIPCClientFactory();

    /**
     * Sends the start notice, or the failure notice with its message, to the host. Does nothing
     * when the IPC client classes are not available.
     *
     * @param success      true if the service started
     * @param errorMessage why the start failed; not used on success
     */
    public void notifyIfRunInGGC(boolean success, String errorMessage) {
        final Optional<StreamManagerIPCClient> client = ipcClientFactory.create();
        if (!client.isPresent()) {
            return;
        }
        if (success) {
            client.get().notifyStarted();
        } else {
            client.get().notifyFailedToStart(errorMessage);
        }
    }
}
