/*
 * Creates the DefaultIPCClient behind the StreamManagerIPCClient interface and returns it wrapped
 * in an Optional.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.greengrass.ipcsdk.DefaultIPCClient;
import com.amazonaws.greengrass.ipcsdk.StreamManagerIPCClient;

import java.util.Optional;

public class StreamManagerIPCClientFactory {

    // Empty when the IPC client classes are not available
    Optional<StreamManagerIPCClient> create() {
        try {
            // A NoClassDefFoundError raised while constructing the client is caught and returned
            // as an empty Optional instead of propagating.
            return Optional.of(new DefaultIPCClient());
        } catch (NoClassDefFoundError e) {
            return Optional.empty();
        }
    }
}
