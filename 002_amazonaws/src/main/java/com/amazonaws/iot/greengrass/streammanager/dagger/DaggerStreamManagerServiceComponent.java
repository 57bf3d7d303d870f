package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.PersistedSuccessExportStatesV1;
import com.amazonaws.iot.greengrass.streammanager.export.decider.Decider;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.server.StreamServer;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.kinesis.AmazonKinesis;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.time.Clock;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import org.apache.http.impl.client.CloseableHttpClient;
import org.mapdb.DB;

/**
 * This component wires every binding. Each provider is wrapped in DoubleCheck, so each object is
 * built at most once, lazily on its first get().
 */
public final class DaggerStreamManagerServiceComponent implements StreamManagerServiceComponent {
  private Provider<Config> configProvider;

  private Provider<DB> mapDbProvider;

  private Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider;

  private Provider<DeletionTaskManager> deletionTaskManagerProvider;

  private Provider<PerpetualScheduledTaskManager> scheduledCallManagerProvider;

  private Provider<Object> fileChannelCacheProvider;

  private Provider<Store> logStoreProvider;

  private Provider<MetadataDao<String, ExportDefinitionDaoV1>> exportDefinitionDaoProvider;

  private Provider<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>> exportStatesDaoProvider;

  private Provider<AWSIoTAnalytics> awsIoTAnalyticsProvider;

  private Provider<AmazonKinesis> amazonKinesisClientProvider;

  private Provider<CloseableHttpClient> closeableHttpClientProvider;

  private Provider<ExportStreamFactory> exportStreamFactoryProvider;

  private Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider;

  private Provider<SingleTokenBlockingQueueAppendListener> blockingQueueAppendListenerProvider;

  private Provider<ExportManager> exportManagerProvider;

  private Provider<ExecutorService> longRunningPoolProvider;

  private Provider<StreamServer> streamServerProvider;

  private Provider<Clock> clockProvider;

  private Provider<ExportStreamProcessor> exportStreamProcessorProvider;

  private Provider<UploadTaskRunner> uploadTaskRunnerProvider;

  private Provider<ThreadSleeper> sleeperProvider;

  private Provider<Decider> deciderProvider;

  private DaggerStreamManagerServiceComponent(Builder builder) {
    // This null check runs only when assertions are enabled.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static StreamManagerServiceComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Order matters here. A factory captures the current value of the provider fields passed to
    // it, so each field must be assigned before any later line uses it. Moving a line below one of
    // its users passes a null provider.
    this.configProvider = DoubleCheck.provider(CommonModule_ConfigFactory.create(builder.commonModule));
    this.mapDbProvider =
        DoubleCheck.provider(
            DataStoreModule_MapDbFactory.create(builder.dataStoreModule, configProvider));
    this.messageStreamDefDaoProvider =
        DoubleCheck.provider(
            DataStoreModule_MessageStreamDefDaoFactory.create(builder.dataStoreModule, mapDbProvider));
    this.deletionTaskManagerProvider =
        DoubleCheck.provider(DataStoreModule_DeletionTaskManagerFactory.create(builder.dataStoreModule));
    this.scheduledCallManagerProvider =
        DoubleCheck.provider(DataStoreModule_ScheduledCallManagerFactory.create(builder.dataStoreModule));
    // This provider exists only so the log store depends on it. Resolving the store first runs
    // FileChannelCache.initialize.
    this.fileChannelCacheProvider =
        DoubleCheck.provider(
            DataStoreModule_FileChannelCacheFactory.create(builder.dataStoreModule, configProvider));
    // The store is built only after its DAO, task managers and file channel cache are resolved. It
    // shares the same DB as the export DAOs.
    this.logStoreProvider =
        DoubleCheck.provider(
            DataStoreModule_LogStoreFactory.create(
                builder.dataStoreModule,
                configProvider,
                messageStreamDefDaoProvider,
                deletionTaskManagerProvider,
                scheduledCallManagerProvider,
                fileChannelCacheProvider));
    this.exportDefinitionDaoProvider =
        DoubleCheck.provider(ExportModule_ExportDefinitionDaoFactory.create(builder.exportModule, mapDbProvider));
    this.exportStatesDaoProvider =
        DoubleCheck.provider(ExportModule_ExportStatesDaoFactory.create(builder.exportModule, mapDbProvider));
    this.awsIoTAnalyticsProvider =
        DoubleCheck.provider(
            ExportModule_AwsIoTAnalyticsFactory.create(builder.exportModule, configProvider));
    this.amazonKinesisClientProvider =
        DoubleCheck.provider(ExportModule_AmazonKinesisClientFactory.create(builder.exportModule, configProvider));
    this.closeableHttpClientProvider =
        DoubleCheck.provider(ExportModule_CloseableHttpClientFactory.create(builder.exportModule));
    this.exportStreamFactoryProvider =
        DoubleCheck.provider(
            ExportModule_ExportStreamFactoryFactory.create(
                builder.exportModule,
                awsIoTAnalyticsProvider,
                amazonKinesisClientProvider,
                closeableHttpClientProvider));
    // The same registry instance goes to both the export manager and the stream server.
    this.appendEventListenerRegistryProvider =
        DoubleCheck.provider(CommonModule_AppendEventListenerRegistryFactory.create(builder.commonModule));
    // The export manager and the decider share this single listener.
    this.blockingQueueAppendListenerProvider =
        DoubleCheck.provider(CommonModule_BlockingQueueAppendListenerFactory.create(builder.commonModule));
    this.exportManagerProvider =
        DoubleCheck.provider(
            ExportModule_ExportManagerFactory.create(
                builder.exportModule,
                exportDefinitionDaoProvider,
                exportStatesDaoProvider,
                exportStreamFactoryProvider,
                appendEventListenerRegistryProvider,
                blockingQueueAppendListenerProvider,
                messageStreamDefDaoProvider));
    // The same pool is used by the stream server and the decider, and is returned by
    // longRunningPool().
    this.longRunningPoolProvider = DoubleCheck.provider(CommonModule_LongRunningPoolFactory.create(builder.commonModule));
    this.streamServerProvider =
        DoubleCheck.provider(
            StreamServerModule_StreamServerFactory.create(
                builder.streamServerModule,
                configProvider,
                logStoreProvider,
                exportManagerProvider,
                longRunningPoolProvider,
                appendEventListenerRegistryProvider));
    this.clockProvider = DoubleCheck.provider(CommonModule_ClockFactory.create(builder.commonModule));
    this.exportStreamProcessorProvider =
        DoubleCheck.provider(
            ExportModule_ExportStreamProcessorFactory.create(
                builder.exportModule, logStoreProvider, clockProvider));
    this.uploadTaskRunnerProvider =
        DoubleCheck.provider(
            ExportModule_UploadTaskRunnerFactory.create(
                builder.exportModule, configProvider, exportManagerProvider));
    this.sleeperProvider = DoubleCheck.provider(CommonModule_SleeperFactory.create(builder.commonModule));
    // The decider depends on almost every other singleton. Calling decider() first builds the
    // whole store and export chain.
    this.deciderProvider =
        DoubleCheck.provider(
            ExportModule_DeciderFactory.create(
                builder.exportModule,
                configProvider,
                longRunningPoolProvider,
                exportStreamProcessorProvider,
                exportManagerProvider,
                uploadTaskRunnerProvider,
                logStoreProvider,
                blockingQueueAppendListenerProvider,
                clockProvider,
                sleeperProvider));
  }

  @Override
  public StreamServer streamServer() {
    // The first call builds the server and all its dependencies. Later calls return the same
    // instance.
    return streamServerProvider.get();
  }

  @Override
  public Decider decider() {
    return deciderProvider.get();
  }

  @Override
  public ExecutorService longRunningPool() {
    return longRunningPoolProvider.get();
  }

  @Override
  public Store store() {
    return logStoreProvider.get();
  }

  @Override
  public DB metadataStore() {
    // This is the same DB instance that backs the metadata DAOs.
    return mapDbProvider.get();
  }

  public static final class Builder {
    private CommonModule commonModule;

    private DataStoreModule dataStoreModule;

    private ExportModule exportModule;

    private StreamServerModule streamServerModule;

    private Builder() {
    }

    /**
     * Any module left unset is created with its no-argument constructor. That makes create() and
     * builder().build() equivalent.
     */
    public StreamManagerServiceComponent build() {
      if (commonModule == null) {
        this.commonModule = new CommonModule();
      }
      if (dataStoreModule == null) {
        this.dataStoreModule = new DataStoreModule();
      }
      if (exportModule == null) {
        this.exportModule = new ExportModule();
      }
      if (streamServerModule == null) {
        this.streamServerModule = new StreamServerModule();
      }
      return new DaggerStreamManagerServiceComponent(this);
    }

    public Builder commonModule(CommonModule commonModule) {
      // Passing null throws here instead of falling back to the default module.
      this.commonModule = Preconditions.checkNotNull(commonModule);
      return this;
    }

    public Builder dataStoreModule(DataStoreModule dataStoreModule) {
      this.dataStoreModule = Preconditions.checkNotNull(dataStoreModule);
      return this;
    }

    public Builder exportModule(ExportModule exportModule) {
      this.exportModule = Preconditions.checkNotNull(exportModule);
      return this;
    }

    public Builder streamServerModule(StreamServerModule streamServerModule) {
      this.streamServerModule = Preconditions.checkNotNull(streamServerModule);
      return this;
    }
  }
}
