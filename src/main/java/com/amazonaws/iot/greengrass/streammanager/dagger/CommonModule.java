/*
 * Dagger module that supplies the application-wide shared objects; every provider is @Singleton,
 * so one instance of each exists per component. It supplies the UTC system clock, the listener
 * registries, the blocking-queue append listener, and a telemetry client built on the Greengrass
 * logger. The telemetry manager provider receives that client and clock from this module. It also
 * gets its own single-threaded scheduler, so telemetry emission never competes with the cached
 * pool used for long-running work.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.greengrass.common.GreengrassTelemetryClient;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DefaultAppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DefaultDeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.utils.Logging;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;

import dagger.Module;
import dagger.Provides;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

@Module
class CommonModule {
    @Singleton
    @Provides
    ExecutorService longRunningPool() {
        // A cached pool creates threads on demand with no upper bound and reuses idle ones.
        return Executors.newCachedThreadPool();
    }

    @Singleton
    @Provides
    Config config() {
        return new Config();
    }

    @Singleton
    @Provides
    Clock clock() {
        return Clock.systemUTC();
    }

    @Singleton
    @Provides
    ThreadSleeper sleeper() {
        return new ThreadSleeper();
    }

    @Singleton
    @Provides
    public AppendEventListenerRegistry appendEventListenerRegistry() {
        return new DefaultAppendEventListenerRegistry();
    }

    @Singleton
    @Provides
    public DeleteMessagesListenerRegistry deleteEventListenerRegistry() {
        return new DefaultDeleteMessagesListenerRegistry();
    }

    @Singleton
    @Provides
    public SingleTokenBlockingQueueAppendListener blockingQueueAppendListener() {
        return new SingleTokenBlockingQueueAppendListener();
    }

    @Singleton
    @Provides
    public GreengrassTelemetryClient greengrassTelemetryClient() {
        return new GreengrassTelemetryClient(Logging.getGgLogger());
    }

    @Singleton
    @Provides
    public TelemetryManager telemetryManager(final GreengrassTelemetryClient telemetryClient,
                                             final Clock clock) {
        // Batches are emitted with a two-minute delay between runs; this scheduler belongs to the
        // manager alone and is stopped by its shutdown method.
        return new TelemetryManager(Executors.newSingleThreadScheduledExecutor(),
                2, TimeUnit.MINUTES,
                telemetryClient, clock);
    }
}
