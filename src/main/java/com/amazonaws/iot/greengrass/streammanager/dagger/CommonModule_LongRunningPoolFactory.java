/*
 * Provides the ExecutorService from CommonModule.longRunningPool() to the dependency graph via a
 * null-checked Factory.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class CommonModule_LongRunningPoolFactory implements Factory<ExecutorService> {
  private final CommonModule module;

  public CommonModule_LongRunningPoolFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ExecutorService get() {
    // The module method is invoked on each get(); whether one pool is shared across callers
    // depends on CommonModule, not on this factory.
    return Preconditions.checkNotNull(module.longRunningPool(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExecutorService> create(CommonModule module) {
    return new CommonModule_LongRunningPoolFactory(module);
  }
}
