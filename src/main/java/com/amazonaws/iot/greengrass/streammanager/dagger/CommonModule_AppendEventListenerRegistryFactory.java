/*
 * Hands the dependency graph an AppendEventListenerRegistry by delegating each get() to
 * CommonModule and rejecting a null result.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonModule_AppendEventListenerRegistryFactory implements Factory<AppendEventListenerRegistry> {
  private final CommonModule module;

  public CommonModule_AppendEventListenerRegistryFactory(CommonModule module) {
    // This check runs only when the JVM has assertions enabled; otherwise a null module is stored
    // and fails later, in get().
    assert module != null;
    this.module = module;
  }

  @Override
  public AppendEventListenerRegistry get() {
    // A null from the module throws NullPointerException with this message instead of being
    // injected.
    return Preconditions.checkNotNull(
        module.appendEventListenerRegistry(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppendEventListenerRegistry> create(CommonModule module) {
    return new CommonModule_AppendEventListenerRegistryFactory(module);
  }
}
