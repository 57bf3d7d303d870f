package com.amazonaws.iot.greengrass.streammanager;

import com.amazonaws.iot.greengrass.streammanager.common.ProxyManager;
import com.amazonaws.iot.greengrass.streammanager.dagger.DaggerStreamManagerServiceComponent;
import com.amazonaws.iot.greengrass.streammanager.dagger.StreamManagerServiceComponent;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;
import com.amazonaws.iot.greengrass.streammanager.utils.GGCHelper;
import com.amazonaws.iot.greengrass.streammanager.utils.Logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Exports data from a local Greengrass device to AWS IoT.
 */
final class StreamManagerService {
    private static StreamManagerServiceComponent streamManagerServiceComponent;
    private static final Logger LOGGER;
    static {
        // Turn off log4j's status logging, which only deals with the log4j logging system
        StatusLogger.getLogger().setLevel(Level.OFF);

        // Turn down all the loggers to warn level, which log4j sees.
        java.util.logging.LogManager lm = java.util.logging.LogManager.getLogManager();
        java.util.logging.Logger rootLogger = lm.getLogger("");
        rootLogger.setLevel(java.util.logging.Level.WARNING);

        LOGGER = LogManager.getLogger();
    }

    private StreamManagerService() {
    }

    /**
     * Main method for starting everything.
     *
     * @param args Arguments passed in to the service.
     */
    public static void main(String[] args) {
        // Logging is set up before anything else so start-up failures below are logged in the
        // Greengrass format.
        Logging.setupGreengrassLogger();
        LOGGER.info("Starting StreamManager services");

        // The hook is registered before the component exists; if start-up fails early, the hook
        // meets a null component and fails during shutdown, and that error is logged and rethrown.
        registerShutdownHook();
        try {
            // Proxy system properties must be set before the component is created so clients built
            // by it pick them up.
            ProxyManager.setProxyIfEnabled();

            streamManagerServiceComponent = DaggerStreamManagerServiceComponent.create();

            // The server starts before the decider.
            streamManagerServiceComponent.streamServer().start();
            streamManagerServiceComponent.decider().start();
        } catch (Throwable t) {
            LOGGER.error("StreamManagerService: Error initializing", t);
            // Reports the failure to Greengrass before rethrowing so the JVM still exits on the
            // error.
            new GGCHelper().notifyIfRunInGGC(false, t.getMessage());
            throw t;
        }
    }

    private static void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                LOGGER.info("Shutting down StreamManager services");
                // Stops in an order that halts new requests and export work before the stores they
                // write to are closed; log shutdown comes last so earlier steps can still log.
                streamManagerServiceComponent.streamServer().stop();
                streamManagerServiceComponent.decider().stop();
                ExecutorUtil.shutdown(streamManagerServiceComponent.longRunningPool(), LOGGER);
                streamManagerServiceComponent.store().close();
                streamManagerServiceComponent.metadataStore().close();
                LogManager.shutdown();
            } catch (Throwable t) {
                LOGGER.error("StreamManagerService: Error shutting down", t);
                throw t;
            }
        }));
    }
}
