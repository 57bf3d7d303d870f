/*
 * Supplies the String-keyed metadata DAO for message stream definitions: get() pulls a DB from
 * dbProvider and hands it to the module's messageStreamDefDao, so the DB binding must resolve
 * before this DAO can be produced.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.mapdb.DB;

public final class DataStoreModule_MessageStreamDefDaoFactory implements Factory<MetadataDao<String, MessageStreamDefinitionDaoV1>> {
  private final DataStoreModule module;

  private final Provider<DB> dbProvider;

  public DataStoreModule_MessageStreamDefDaoFactory(
      DataStoreModule module, Provider<DB> dbProvider) {
    // These asserts only check for null when the JVM runs with assertions enabled; otherwise a
    // null module or provider is stored and fails later inside get().
    assert module != null;
    this.module = module;
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public MetadataDao<String, MessageStreamDefinitionDaoV1> get() {
    // Each call fetches the DB and calls messageStreamDefDao anew; a null DAO throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.messageStreamDefDao(dbProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetadataDao<String, MessageStreamDefinitionDaoV1>> create(
      DataStoreModule module, Provider<DB> dbProvider) {
    return new DataStoreModule_MessageStreamDefDaoFactory(module, dbProvider);
  }
}
