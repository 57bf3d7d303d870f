/*
 * Builds the object from DataStoreModule.fileChannelCache() for the dependency graph, first
 * resolving its Config argument from a Provider. The result is typed only as Object.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataStoreModule_FileChannelCacheFactory implements Factory<Object> {
  private final DataStoreModule module;

  private final Provider<Config> configProvider;

  public DataStoreModule_FileChannelCacheFactory(
      DataStoreModule module, Provider<Config> configProvider) {
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public Object get() {
    // Config is pulled from the provider on each get() before the module method runs, and a null
    // result throws NullPointerException.
    return Preconditions.checkNotNull(
        module.fileChannelCache(configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Object> create(
      DataStoreModule module, Provider<Config> configProvider) {
    return new DataStoreModule_FileChannelCacheFactory(module, configProvider);
  }
}
