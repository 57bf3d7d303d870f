/*
 * Wraps StreamServerModule.streamServer as a Factory<StreamServer>. It stores the module and six
 * providers. Each get() resolves the config, store, export manager, executor, append-listener
 * registry and telemetry providers in that order, then calls the module. This class holds no
 * instance between calls, so calling get() twice calls streamServer twice. A null return from the
 * module is turned into a NullPointerException.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.StreamServer;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class StreamServerModule_StreamServerFactory implements Factory<StreamServer> {
  private final StreamServerModule module;

  private final Provider<Config> configProvider;

  private final Provider<Store> storeProvider;

  private final Provider<ExportManager> exportManagerProvider;

  private final Provider<ExecutorService> longRunningPoolProvider;

  private final Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider;

  private final Provider<TelemetryManager> telemetryManagerProvider;

  public StreamServerModule_StreamServerFactory(
      StreamServerModule module,
      Provider<Config> configProvider,
      Provider<Store> storeProvider,
      Provider<ExportManager> exportManagerProvider,
      Provider<ExecutorService> longRunningPoolProvider,
      Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider,
      Provider<TelemetryManager> telemetryManagerProvider) {
    // These asserts only fire with assertions enabled. Otherwise a null module or provider is kept
    // and causes a NullPointerException when get() runs.
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert exportManagerProvider != null;
    this.exportManagerProvider = exportManagerProvider;
    assert longRunningPoolProvider != null;
    this.longRunningPoolProvider = longRunningPoolProvider;
    assert appendEventListenerRegistryProvider != null;
    this.appendEventListenerRegistryProvider = appendEventListenerRegistryProvider;
    assert telemetryManagerProvider != null;
    this.telemetryManagerProvider = telemetryManagerProvider;
  }

  @Override
  public StreamServer get() {
    // The six providers are resolved left to right before streamServer runs, so a failure in, for
    // example, the export manager provider stops the executor, registry and telemetry providers
    // from being asked. checkNotNull rejects a null StreamServer with the message given.
    return Preconditions.checkNotNull(
        module.streamServer(
            configProvider.get(),
            storeProvider.get(),
            exportManagerProvider.get(),
            longRunningPoolProvider.get(),
            appendEventListenerRegistryProvider.get(),
            telemetryManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds the same factory as the constructor, with identical argument order, returned as
   * Factory<StreamServer>. It adds no validation of its own.
   */
  public static Factory<StreamServer> create(
      StreamServerModule module,
      Provider<Config> configProvider,
      Provider<Store> storeProvider,
      Provider<ExportManager> exportManagerProvider,
      Provider<ExecutorService> longRunningPoolProvider,
      Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider,
      Provider<TelemetryManager> telemetryManagerProvider) {
    return new StreamServerModule_StreamServerFactory(module, configProvider, storeProvider, exportManagerProvider, longRunningPoolProvider, appendEventListenerRegistryProvider, telemetryManagerProvider);
  }
}
