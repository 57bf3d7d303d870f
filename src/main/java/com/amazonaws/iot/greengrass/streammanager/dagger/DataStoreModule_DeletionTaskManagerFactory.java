/*
 * A Dagger factory that builds the DeletionTaskManager binding: it pulls the listener registry
 * from its provider and calls DataStoreModule.deletionTaskManager. get does no caching, so each
 * call returns a new manager with its own executor.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataStoreModule_DeletionTaskManagerFactory implements Factory<DeletionTaskManager> {
  private final DataStoreModule module;

  private final Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider;

  public DataStoreModule_DeletionTaskManagerFactory(
      DataStoreModule module,
      Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later in get.
    assert module != null;
    this.module = module;
    assert deleteMessagesListenerRegistryProvider != null;
    this.deleteMessagesListenerRegistryProvider = deleteMessagesListenerRegistryProvider;
  }

  @Override
  public DeletionTaskManager get() {
    // Throws NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(
        module.deletionTaskManager(deleteMessagesListenerRegistryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the constructor with the same two arguments.
   */
  public static Factory<DeletionTaskManager> create(
      DataStoreModule module,
      Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider) {
    return new DataStoreModule_DeletionTaskManagerFactory(module, deleteMessagesListenerRegistryProvider);
  }
}
