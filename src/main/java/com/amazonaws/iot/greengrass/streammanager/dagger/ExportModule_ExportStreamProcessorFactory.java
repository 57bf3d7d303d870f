/*
 * Supplies an ExportStreamProcessor built from a Store, a java.time.Clock and the common Config.
 * These are resolved through providers only when get() runs and are handed to
 * ExportModule.exportStreamProcessor. Each get() resolves the three providers again and calls the
 * module again. A null result raises a NullPointerException with the message shown.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;

import javax.inject.Provider;

public final class ExportModule_ExportStreamProcessorFactory implements Factory<ExportStreamProcessor> {
  private final ExportModule module;

  private final Provider<Store> storeProvider;

  /**
   * The Clock comes through a provider, so the processor uses whatever the injection graph binds
   * to Clock. That binding could be a fixed clock or the system clock.
   */
  private final Provider<Clock> clockProvider;

  private final Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider;

  public ExportModule_ExportStreamProcessorFactory(
      ExportModule module,
      Provider<Store> storeProvider,
      Provider<Clock> clockProvider,
      Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider) {
    assert module != null;
    this.module = module;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public ExportStreamProcessor get() {
    // The Store is resolved first, then the Clock, then the Config. If an earlier provider throws,
    // the later ones are skipped.
    return Preconditions.checkNotNull(
        module.exportStreamProcessor(storeProvider.get(), clockProvider.get(), configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExportStreamProcessor> create(
      ExportModule module,
      Provider<Store> storeProvider,
      Provider<Clock> clockProvider,
      Provider<com.amazonaws.iot.greengrass.streammanager.common.Config> configProvider) {
    return new ExportModule_ExportStreamProcessorFactory(module, storeProvider, clockProvider, configProvider);
  }
}
