package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the Store by calling DataStoreModule.logStore with one fresh get() from each provider per
 * call; any caching of the result is up to the provider wrapping this factory.
 */
public final class DataStoreModule_LogStoreFactory implements Factory<Store> {
  private final DataStoreModule module;

  private final Provider<Config> configProvider;

  private final Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider;

  private final Provider<DeletionTaskManager> deletionTaskManagerProvider;

  private final Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider;

  /**
   * Typed as Object, so whatever this provider yields is handed to logStore unchecked at compile
   * time.
   */
  private final Provider<Object> fileChannelCacheProvider;

  public DataStoreModule_LogStoreFactory(
      DataStoreModule module,
      Provider<Config> configProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<DeletionTaskManager> deletionTaskManagerProvider,
      Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider,
      Provider<Object> fileChannelCacheProvider) {
    // These asserts only run with -ea; with assertions off a null provider is stored and fails
    // later inside get().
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
    assert fileChannelCacheProvider != null;
    this.fileChannelCacheProvider = fileChannelCacheProvider;
  }

  @Override
  public Store get() {
    // Providers are read in parameter order, so any side effects of creating config, the DAO,
    // managers and cache happen in that order. A null from logStore becomes a NullPointerException
    // here, not a null Store.
    return Preconditions.checkNotNull(
        module.logStore(
            configProvider.get(),
            messageStreamDefDaoProvider.get(),
            deletionTaskManagerProvider.get(),
            scheduledTaskManagerProvider.get(),
            fileChannelCacheProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wires the same six providers as the constructor, in the same order.
   */
  public static Factory<Store> create(
      DataStoreModule module,
      Provider<Config> configProvider,
      Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider,
      Provider<DeletionTaskManager> deletionTaskManagerProvider,
      Provider<PerpetualScheduledTaskManager> scheduledTaskManagerProvider,
      Provider<Object> fileChannelCacheProvider) {
    return new DataStoreModule_LogStoreFactory(
        module,
        configProvider,
        messageStreamDefDaoProvider,
        deletionTaskManagerProvider,
        scheduledTaskManagerProvider,
        fileChannelCacheProvider);
  }
}
