/*
 * Supplies the String-keyed metadata DAO for export definitions: get() takes a DB from dbProvider
 * and passes it to the module's exportDefinitionDao, so the DB binding must resolve before this
 * DAO can be produced.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportDefinitionDaoV1;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.mapdb.DB;

public final class ExportModule_ExportDefinitionDaoFactory implements Factory<MetadataDao<String, ExportDefinitionDaoV1>> {
  private final ExportModule module;

  private final Provider<DB> dbProvider;

  public ExportModule_ExportDefinitionDaoFactory(
      ExportModule module, Provider<DB> dbProvider) {
    assert module != null;
    this.module = module;
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public MetadataDao<String, ExportDefinitionDaoV1> get() {
    // Resolves the DB on every call and rejects a null DAO with a NullPointerException carrying
    // this message rather than injecting null.
    return Preconditions.checkNotNull(
        module.exportDefinitionDao(dbProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetadataDao<String, ExportDefinitionDaoV1>> create(
      ExportModule module, Provider<DB> dbProvider) {
    // Static entry point that only wraps the module and DB provider; no DB is opened or resolved
    // until get().
    return new ExportModule_ExportDefinitionDaoFactory(module, dbProvider);
  }
}
