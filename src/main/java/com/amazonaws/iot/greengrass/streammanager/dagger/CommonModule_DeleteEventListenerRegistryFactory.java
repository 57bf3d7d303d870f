/*
 * Dagger factory that supplies the delete-messages listener registry by calling the module's
 * provider method each time get is invoked, and rejects a null result.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("nullness")
public final class CommonModule_DeleteEventListenerRegistryFactory
    implements Factory<DeleteMessagesListenerRegistry> {
  private final CommonModule module;

  public CommonModule_DeleteEventListenerRegistryFactory(CommonModule module) {
    // These asserts only run when the JVM has assertions enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public DeleteMessagesListenerRegistry get() {
    // If the provider method returns null, this throws NullPointerException with the given
    // message.
    return Preconditions.checkNotNull(
        module.deleteEventListenerRegistry(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeleteMessagesListenerRegistry> create(CommonModule module) {
    return new CommonModule_DeleteEventListenerRegistryFactory(module);
  }
}
