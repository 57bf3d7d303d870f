package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DefaultAppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;

import dagger.Module;
import dagger.Provides;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * Common classes that are used throughout the application.
 */
@Module
class CommonModule {

    /**
     * The thread pool used to run various futures in the application.
     * @return executor service
     */
    @Provides
    @Singleton
    ExecutorService longRunningPool() {
        // A cached pool reuses idle threads and starts a new one when none is free, with no cap on
        // thread count. Long-running tasks therefore never wait for a free worker.
        return Executors.newCachedThreadPool();
    }

    /**
     * Get application config.
     * @return stream manager config
     */
    @Provides
    @Singleton
    Config config() {
        return new Config();
    }

    /**
     * Get a clock in UTC format for manipulating time.
     * @return clock
     */
    @Provides
    @Singleton
    Clock clock() {
        // Using UTC keeps time stamps independent of the host's time zone.
        return Clock.systemUTC();
    }

    /**
     * Get a sleeper for sleeping threads.
     * @return thread sleeper
     */
    @Provides
    @Singleton
    ThreadSleeper sleeper() {
        return new ThreadSleeper();
    }

    /**
     * Get an append event listener registry.
     * @return default append event listener registry
     */
    @Provides
    @Singleton
    public AppendEventListenerRegistry appendEventListenerRegistry() {
        // This is a singleton because the same registry instance is injected into both the export
        // manager and the stream server.
        return new DefaultAppendEventListenerRegistry();
    }

    /**
     * Get an event listener.
     * @return append event listener
     */
    @Provides
    @Singleton
    public SingleTokenBlockingQueueAppendListener blockingQueueAppendListener() {
        // This is a singleton because the export manager and the decider must share one listener
        // instance.
        return new SingleTokenBlockingQueueAppendListener();
    }
}
