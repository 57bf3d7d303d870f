// Stand-in for the host runtime's IPC library (com.amazonaws.greengrass.ipcsdk): the client that
// sends start notices to the host. The host is not here, so the notices are logged.
package com.amazonaws.greengrass.ipcsdk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each start or failure notice it is given.
 */
public class DefaultIPCClient implements StreamManagerIPCClient {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void notifyStarted() {
        LOGGER.info("IPC notice to the host: started");
    }

    @Override
    public void notifyFailedToStart(String errorMessage) {
        LOGGER.error("IPC notice to the host: failed to start: {}", errorMessage);
    }
}
