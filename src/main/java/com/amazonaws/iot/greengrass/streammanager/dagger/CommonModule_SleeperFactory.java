/*
 * Supplies the ThreadSleeper built by CommonModule.sleeper() through a Factory that fails fast on
 * null.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonModule_SleeperFactory implements Factory<ThreadSleeper> {
  private final CommonModule module;

  public CommonModule_SleeperFactory(CommonModule module) {
    // Active only when assertions are enabled; without them a null module goes unnoticed until
    // get() dereferences it.
    assert module != null;
    this.module = module;
  }

  @Override
  public ThreadSleeper get() {
    return Preconditions.checkNotNull(module.sleeper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ThreadSleeper> create(CommonModule module) {
    return new CommonModule_SleeperFactory(module);
  }
}
