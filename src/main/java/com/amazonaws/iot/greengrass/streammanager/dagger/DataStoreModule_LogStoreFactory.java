/*
 * Builds the log store for the LOG_STORE binding. It keeps one provider for each parameter of
 * DataStoreModule.logStore, and get() resolves them and passes the values to that method. The
 * constructor or create must supply every provider first, because get() reads them all. The
 * factory keeps no Store of its own, so each get() call goes through logStore again.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for the LOG_STORE binding; it only forwards the resolved dependencies to
 * DataStoreModule.logStore.
 */
public final class DataStoreModule_LogStoreFactory implements Factory<Store> {
  /**
   * The module whose logStore method does the actual construction. get() calls it on that same
   * instance every time.
   */
  private final DataStoreModule module;

  private final Provider<Config> configProvider;

  /**
   * Supplies the MetadataDao that holds message stream definitions. The provider passed here
   * determines which DAO the store reads.
   */
  private final Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider;

  private final Provider<DeletionTaskManager> deletionTaskManagerProvider;

  private final Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider;

  private final Provider<TelemetryManager> telemetryManagerProvider;

  /**
   * logStore ignores this value. It is listed because its get() runs as the last argument, before
   * logStore's body starts, so whatever that provider does on get() happens before LogStore is
   * constructed.
   */
  private final Provider<Object> fileChannelCacheProvider;

  public DataStoreModule_LogStoreFactory(
      DataStoreModule module,
      Provider<Config> configProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<DeletionTaskManager> deletionTaskManagerProvider,
      Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider,
      Provider<TelemetryManager> telemetryManagerProvider,
      Provider<Object> fileChannelCacheProvider) {
    // Asserts take effect only with -ea; without it, a null provider fails later in get().
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert messageStreamDefDaoProvider != null;
    this.messageStreamDefDaoProvider = messageStreamDefDaoProvider;
    assert deletionTaskManagerProvider != null;
    this.deletionTaskManagerProvider = deletionTaskManagerProvider;
    assert scheduledTaskManagerProvider != null;
    this.scheduledTaskManagerProvider = scheduledTaskManagerProvider;
    assert telemetryManagerProvider != null;
    this.telemetryManagerProvider = telemetryManagerProvider;
    assert fileChannelCacheProvider != null;
    this.fileChannelCacheProvider = fileChannelCacheProvider;
  }

  /**
   * A second call builds a second LogStore, because nothing here stores the first result. A caller
   * that needs one shared store must keep the value it gets.
   */
  @Override
  public Store get() {
    // Every provider is resolved on each call, in argument order. A StoreException thrown by
    // logStore arrives here as a RuntimeException, and a null result is turned into a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.logStore(
            configProvider.get(),
            messageStreamDefDaoProvider.get(),
            deletionTaskManagerProvider.get(),
            scheduledTaskManagerProvider.get(),
            telemetryManagerProvider.get(),
            fileChannelCacheProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point used by the component; equivalent to calling the constructor.
   */
  public static Factory<Store> create(
      DataStoreModule module,
      Provider<Config> configProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<DeletionTaskManager> deletionTaskManagerProvider,
      Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider,
      Provider<TelemetryManager> telemetryManagerProvider,
      Provider<Object> fileChannelCacheProvider) {
    // Only the providers are stored here. No dependency is resolved and no store is opened until
    // get() is called on the returned factory.
    return new DataStoreModule_LogStoreFactory(
        module,
        configProvider,
        messageStreamDefDaoProvider,
        deletionTaskManagerProvider,
        scheduledTaskManagerProvider,
        telemetryManagerProvider,
        fileChannelCacheProvider);
  }
}
