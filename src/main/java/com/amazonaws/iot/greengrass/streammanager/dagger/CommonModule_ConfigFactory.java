/*
 * Lets the dependency graph fetch Config from CommonModule through a Factory that refuses a null
 * result.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonModule_ConfigFactory implements Factory<Config> {
  private final CommonModule module;

  public CommonModule_ConfigFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Config get() {
    return Preconditions.checkNotNull(module.config(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call builds a new factory bound to the given module; the module reference is shared, not
   * copied.
   */
  public static Factory<Config> create(CommonModule module) {
    return new CommonModule_ConfigFactory(module);
  }
}
