/*
 * Provides a MetadataDao keyed by export stream identifier, built by the module from the DB the
 * provider supplies when get() is called. Construction only stores the module and the provider. No
 * instance is kept between calls, so each get() fetches the DB and asks the module for a new DAO.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.PersistedSuccessExportStatesV1;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.mapdb.DB;

/**
 * Builds the "export.states" DAO from the DB supplied by dbProvider.
 */
public final class ExportModule_ExportStatesDaoFactory
    implements Factory<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> {
  private final ExportModule module;

  private final Provider<DB> dbProvider;

  public ExportModule_ExportStatesDaoFactory(
      ExportModule module, Provider<DB> dbProvider) {
    // Checked only when assertions are enabled. Otherwise a null is stored here and surfaces later
    // as a failure inside get().
    assert module != null;
    this.module = module;
    assert dbProvider != null;
    this.dbProvider = dbProvider;
  }

  @Override
  public MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> get() {
    // The DB is fetched from the provider at call time, not at construction, so a factory can be
    // created before the DB exists. A null DAO from the module throws NullPointerException with
    // this message.
    return Preconditions.checkNotNull(
        module.exportStatesDao(dbProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as calling the constructor, with the return type widened to the Factory interface.
   */
  public static Factory<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> create(
      ExportModule module, Provider<DB> dbProvider) {
    return new ExportModule_ExportStatesDaoFactory(module, dbProvider);
  }
}
