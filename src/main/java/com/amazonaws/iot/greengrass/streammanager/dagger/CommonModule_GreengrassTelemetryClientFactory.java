/*
 * Dagger factory that supplies the telemetry client by calling the module's provider method on
 * every get call; a null result is refused with a NullPointerException.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.greengrass.common.GreengrassTelemetryClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("nullness")
public final class CommonModule_GreengrassTelemetryClientFactory
    implements Factory<GreengrassTelemetryClient> {
  private final CommonModule module;

  public CommonModule_GreengrassTelemetryClientFactory(CommonModule module) {
    // This check only runs when the JVM has assertions enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public GreengrassTelemetryClient get() {
    return Preconditions.checkNotNull(
        module.greengrassTelemetryClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GreengrassTelemetryClient> create(CommonModule module) {
    return new CommonModule_GreengrassTelemetryClientFactory(module);
  }
}
