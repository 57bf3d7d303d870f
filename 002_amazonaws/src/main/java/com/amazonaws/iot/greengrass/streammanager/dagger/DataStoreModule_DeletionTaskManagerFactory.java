package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() creates a new single-thread scheduled executor. The DoubleCheck wrapper in the
 * component prevents more than one.
 */
public final class DataStoreModule_DeletionTaskManagerFactory implements Factory<DeletionTaskManager> {
  private final DataStoreModule module;

  public DataStoreModule_DeletionTaskManagerFactory(DataStoreModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DeletionTaskManager get() {
    // A null manager is rejected at once, because the binding is not @Nullable.
    return Preconditions.checkNotNull(
        module.deletionTaskManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeletionTaskManager> create(DataStoreModule module) {
    return new DataStoreModule_DeletionTaskManagerFactory(module);
  }
}
