/*
 * Declares how the StreamServer is built for the injection graph. CommonModule and DataStoreModule
 * are included, so their bindings are part of the same graph.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.StreamServer;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.AuthHandler;
import com.amazonaws.iot.greengrass.streammanager.server.protocol.ConnectionManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.ExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

@Module(includes = {CommonModule.class, DataStoreModule.class})
class StreamServerModule {
  // @Singleton scopes the result, so within one component the server is built once and then
  // reused. @Named selects the Store bound under DataStoreModule.LOG_STORE rather than any other
  // Store binding. Config is split between two consumers: getServerConfig goes to the server and
  // getAuthConfig to the AuthHandler. The AuthHandler and ConnectionManager are created here with
  // new, so they are not taken from the graph and are not shared through it.
  @Provides
  @Singleton
  public StreamServer streamServer(Config config, @Named(DataStoreModule.LOG_STORE) Store store,
                                   ExportManager exportManager, ExecutorService longRunningPool,
                                   AppendEventListenerRegistry appendEventListenerRegistry,
                                   TelemetryManager telemetryManager) {
    return new StreamServer(
        config.getServerConfig(),
        store,
        exportManager,
        longRunningPool,
        new AuthHandler(config.getAuthConfig()),
        new ConnectionManager(),
        appendEventListenerRegistry,
        telemetryManager);
  }
}
