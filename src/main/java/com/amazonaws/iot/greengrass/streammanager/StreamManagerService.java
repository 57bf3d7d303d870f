/*
 * Starts the stream manager process. A static initializer turns off log4j's own status output and
 * lowers the java.util.logging root logger to WARNING. main then sets up logging, registers a JVM
 * shutdown hook, applies proxy settings, builds the Dagger component, and starts the stream server
 * and then the decider. The component sits in a static field that main writes and the shutdown
 * hook reads, so the hook relies on that field being set by the time it runs.
 */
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
 * Starts the StreamServer.
 */
final class StreamManagerService {
    private static final Logger LOGGER;

    static {
        // Set before LogManager.getLogger so that log4j's internal status messages are not
        // printed.
        StatusLogger.getLogger().setLevel(Level.OFF);
        LOGGER = LogManager.getLogger();

        // Turn down all the loggers to warn level, which log4j sees.
        java.util.logging.LogManager lm = java.util.logging.LogManager.getLogManager();
        java.util.logging.Logger rootLogger = lm.getLogger("");
        rootLogger.setLevel(java.util.logging.Level.WARNING);
    }

    private static StreamManagerServiceComponent streamManagerServiceComponent;

    private StreamManagerService() {
    }

    /**
     * Starts the StreamManager.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        Logging.setupGreengrassLogger();

        LOGGER.info("Starting StreamManager services");

        registerShutdownHook();

        try {
            ProxyManager.setProxyIfEnabled();

            streamManagerServiceComponent = DaggerStreamManagerServiceComponent.create();

            streamManagerServiceComponent.streamServer().start();
            streamManagerServiceComponent.decider().start();
        } catch (final Throwable t) {
            LOGGER.error("StreamManagerService: Error initializing", t);
            new GGCHelper().notifyIfRunInGGC(false, t.getMessage());
            throw t;
        }
    }

    private static void registerShutdownHook() {
        // Registering hooks for application shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                LOGGER.info("Shutting down StreamManager services");

                // Shutdown order is telemetry, then server and decider, then the long-running
                // pool, and only then the two stores; LogManager.shutdown comes last so every
                // earlier step can still log.
                streamManagerServiceComponent.telemetryManager().shutdown();
                streamManagerServiceComponent.streamServer().stop();
                streamManagerServiceComponent.decider().stop();

                ExecutorUtil.shutdown(streamManagerServiceComponent.longRunningPool(), LOGGER);
                streamManagerServiceComponent.store().close();
                streamManagerServiceComponent.metadataStore().close();

                LogManager.shutdown();
            } catch (final Throwable t) {
                LOGGER.error("StreamManagerService: Error shutting down", t);
                throw t;
            }
        }));
    }
}
