/*
 * Builds an ExportManager on demand by pulling one value from each of nine injected providers and
 * passing them, in a fixed order, to ExportModule.exportManager. The constructor only stores the
 * module and the providers, so no provider is touched until get() is first called. The class keeps
 * no instance between calls: each get() resolves every provider again and calls the module method
 * again. Any sharing of one ExportManager therefore depends on the module method and the
 * providers, not on this class. The static create method is a shortcut for the constructor.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.PersistedSuccessExportStatesV1;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExportModule_ExportManagerFactory implements Factory<ExportManager> {
  private final ExportModule module;

  /**
   * The three MetadataDao providers differ only in their type arguments. The two keyed by String
   * hold export definitions and message stream definitions, and the one keyed by
   * ExportStreamIdentifierV1 holds persisted success states. Because the generic types differ,
   * passing them in the wrong constructor slots fails to compile.
   */
  private final Provider<MetadataDao<String, ExportDefinitionDaoV1>> exportDefinitionDaoProvider;

  private final Provider<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> exportStatesDaoProvider;

  private final Provider<ExportStreamFactory> exportStreamFactoryProvider;

  private final Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider;

  private final Provider<SingleTokenBlockingQueueAppendListener> singleTokenBlockingQueueAppendListenerProvider;

  private final Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider;

  private final Provider<Store> storeProvider;

  private final Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider;

  private final Provider<TelemetryManager> telemetryManagerProvider;

  public ExportModule_ExportManagerFactory(
      ExportModule module,
      Provider<MetadataDao<String, ExportDefinitionDaoV1>> exportDefinitionDaoProvider,
      Provider<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> exportStatesDaoProvider,
      Provider<ExportStreamFactory> exportStreamFactoryProvider,
      Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider,
      Provider<SingleTokenBlockingQueueAppendListener> singleTokenBlockingQueueAppendListenerProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<Store> storeProvider,
      Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider,
      Provider<TelemetryManager> telemetryManagerProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null argument is
    // stored as is and only fails with a NullPointerException once get() is called.
    assert module != null;
    this.module = module;
    assert exportDefinitionDaoProvider != null;
    this.exportDefinitionDaoProvider = exportDefinitionDaoProvider;
    assert exportStatesDaoProvider != null;
    this.exportStatesDaoProvider = exportStatesDaoProvider;
    assert exportStreamFactoryProvider != null;
    this.exportStreamFactoryProvider = exportStreamFactoryProvider;
    assert appendEventListenerRegistryProvider != null;
    this.appendEventListenerRegistryProvider = appendEventListenerRegistryProvider;
    assert singleTokenBlockingQueueAppendListenerProvider != null;
    this.singleTokenBlockingQueueAppendListenerProvider = singleTokenBlockingQueueAppendListenerProvider;
    assert messageStreamDefDaoProvider != null;
    this.messageStreamDefDaoProvider = messageStreamDefDaoProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert deleteMessagesListenerRegistryProvider != null;
    this.deleteMessagesListenerRegistryProvider = deleteMessagesListenerRegistryProvider;
    assert telemetryManagerProvider != null;
    this.telemetryManagerProvider = telemetryManagerProvider;
  }

  @Override
  public ExportManager get() {
    // Arguments are evaluated left to right, so the providers are resolved in the parameter order
    // of ExportModule.exportManager. If one provider throws, the later ones are not asked and the
    // module method is not called. checkNotNull turns a null result from the module into a
    // NullPointerException carrying the message below, instead of handing null to the code that
    // asked for an ExportManager.
    return Preconditions.checkNotNull(
        module.exportManager(
            exportDefinitionDaoProvider.get(),
            exportStatesDaoProvider.get(),
            exportStreamFactoryProvider.get(),
            appendEventListenerRegistryProvider.get(),
            singleTokenBlockingQueueAppendListenerProvider.get(),
            messageStreamDefDaoProvider.get(),
            storeProvider.get(),
            deleteMessagesListenerRegistryProvider.get(),
            telemetryManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns the same object the constructor would, typed as Factory<ExportManager> so callers
   * depend only on the interface. The argument order must match the constructor's, and no checks
   * are made beyond the constructor's asserts.
   */
  public static Factory<ExportManager> create(
      ExportModule module,
      Provider<MetadataDao<String, ExportDefinitionDaoV1>> exportDefinitionDaoProvider,
      Provider<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> exportStatesDaoProvider,
      Provider<ExportStreamFactory> exportStreamFactoryProvider,
      Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider,
      Provider<SingleTokenBlockingQueueAppendListener> singleTokenBlockingQueueAppendListenerProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<Store> storeProvider,
      Provider<DeleteMessagesListenerRegistry> deleteMessagesListenerRegistryProvider,
      Provider<TelemetryManager> telemetryManagerProvider) {
    return new ExportModule_ExportManagerFactory(module, exportDefinitionDaoProvider, exportStatesDaoProvider, exportStreamFactoryProvider, appendEventListenerRegistryProvider, singleTokenBlockingQueueAppendListenerProvider, messageStreamDefDaoProvider, storeProvider, deleteMessagesListenerRegistryProvider, telemetryManagerProvider);
  }
}
