/*
 * Dagger factory that builds the telemetry manager from the module, using a telemetry client and a
 * clock drawn from their providers. The providers are stored at construction and queried only
 * inside get, so each get uses whatever those providers return at that moment.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.greengrass.common.GreengrassTelemetryClient;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;

import javax.inject.Provider;

@SuppressWarnings("nullness")
public final class CommonModule_TelemetryManagerFactory implements Factory<TelemetryManager> {
  private final CommonModule module;

  private final Provider<GreengrassTelemetryClient> telemetryClientProvider;

  private final Provider<Clock> clockProvider;

  public CommonModule_TelemetryManagerFactory(
      CommonModule module,
      Provider<GreengrassTelemetryClient> telemetryClientProvider,
      Provider<Clock> clockProvider) {
    // These asserts take effect only when assertions are enabled; otherwise a null provider fails
    // later, in get.
    assert module != null;
    this.module = module;
    assert telemetryClientProvider != null;
    this.telemetryClientProvider = telemetryClientProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }

  @Override
  public TelemetryManager get() {
    // Each call reaches module.telemetryManager, which constructs a new manager and so schedules
    // its own emission task on a fresh executor.
    return Preconditions.checkNotNull(
        module.telemetryManager(telemetryClientProvider.get(), clockProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TelemetryManager> create(
      CommonModule module,
      Provider<GreengrassTelemetryClient> telemetryClientProvider,
      Provider<Clock> clockProvider) {
    return new CommonModule_TelemetryManagerFactory(module, telemetryClientProvider, clockProvider);
  }
}
