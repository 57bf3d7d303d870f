/*
 * Supplies a MapDB DB to the injection graph: get() resolves a Config from configProvider, passes
 * it to the module's mapDb method and rejects a null result.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.mapdb.DB;

public final class DataStoreModule_MapDbFactory implements Factory<DB> {
  private final DataStoreModule module;

  private final Provider<Config> configProvider;

  public DataStoreModule_MapDbFactory(
      DataStoreModule module, Provider<Config> configProvider) {
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public DB get() {
    // A null from mapDb throws NullPointerException with this message instead of injecting null;
    // each call resolves the Config again and calls mapDb again, since nothing is cached here.
    return Preconditions.checkNotNull(
        module.mapDb(configProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DB> create(DataStoreModule module, Provider<Config> configProvider) {
    return new DataStoreModule_MapDbFactory(module, configProvider);
  }
}
