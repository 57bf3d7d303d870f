/*
 * Exposes CommonModule's Clock through a Factory and checks that the returned value is non-null on
 * every get().
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;

public final class CommonModule_ClockFactory implements Factory<Clock> {
  private final CommonModule module;

  public CommonModule_ClockFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Clock get() {
    // Returns whatever Clock the module builds on this call; a null result throws
    // NullPointerException rather than being injected.
    return Preconditions.checkNotNull(module.clock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Clock> create(CommonModule module) {
    return new CommonModule_ClockFactory(module);
  }
}
