/*
 * Supplies the PerpetualScheduledTaskManager from the module's scheduledCallManager method, which
 * takes no dependencies, so this factory holds only the module.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataStoreModule_ScheduledCallManagerFactory implements Factory<PerpetualScheduledTaskManager> {
  private final DataStoreModule module;

  public DataStoreModule_ScheduledCallManagerFactory(DataStoreModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PerpetualScheduledTaskManager get() {
    // Each get() calls scheduledCallManager again, and a null return throws NullPointerException
    // carrying the message below.
    return Preconditions.checkNotNull(
        module.scheduledCallManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PerpetualScheduledTaskManager> create(DataStoreModule module) {
    return new DataStoreModule_ScheduledCallManagerFactory(module);
  }
}
