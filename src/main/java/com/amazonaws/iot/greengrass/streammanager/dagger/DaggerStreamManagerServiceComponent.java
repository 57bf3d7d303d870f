/*
 * Assembles the stream manager's object graph. initialize creates one provider per dependency,
 * hands each factory the providers of what it depends on, and wraps each in DoubleCheck, so the
 * first get builds the object and every later get returns that same instance. The accessor methods
 * expose only the parts startup and shutdown need: the server, decider, worker pool, store, map
 * database and telemetry manager. A provider must be assigned before it is passed to a later
 * factory, which fixes the order in initialize, but objects are built in the order gets first
 * reach them. Builder supplies the four modules and fills in defaults.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.greengrass.common.GreengrassTelemetryClient;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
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
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.server.StreamServer;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.s3.AmazonS3;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.time.Clock;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import org.apache.http.impl.client.CloseableHttpClient;
import org.mapdb.DB;

/**
 * Wires the whole object graph for the stream manager. Every binding is wrapped in DoubleCheck, so
 * each object is created lazily on first get and then shared.
 */
@SuppressWarnings("nullness")
public final class DaggerStreamManagerServiceComponent implements StreamManagerServiceComponent {
  /**
   * Each provider field is assigned once in initialize and not changed afterwards.
   */
  private Provider<Config> configProvider;

  /**
   * Map database provider; the database is closed through metadataStore at shutdown.
   */
  private Provider<DB> mapDbProvider;

  private Provider<MetadataDao<String, MessageStreamDefinitionDaoV1>> messageStreamDefDaoProvider;

  private Provider<DeleteMessagesListenerRegistry> deleteEventListenerRegistryProvider;

  private Provider<DeletionTaskManager> deletionTaskManagerProvider;

  private Provider<PerpetualScheduledTaskManager> scheduledCallManagerProvider;

  private Provider<GreengrassTelemetryClient> greengrassTelemetryClientProvider;

  private Provider<Clock> clockProvider;

  private Provider<TelemetryManager> telemetryManagerProvider;

  /**
   * Typed as Provider of Object, so nothing here depends on the cache's concrete type.
   */
  private Provider<Object> fileChannelCacheProvider;

  private Provider<Store> logStoreProvider;

  private Provider<MetadataDao<String, ExportDefinitionDaoV1>> exportDefinitionDaoProvider;

  private Provider<MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>>
      exportStatesDaoProvider;

  private Provider<AWSIoTAnalytics> awsIoTAnalyticsProvider;

  private Provider<AmazonKinesis> amazonKinesisClientProvider;

  private Provider<CloseableHttpClient> closeableHttpClientProvider;

  private Provider<AWSIoTSiteWise> awsIoTSitewiseClientProvider;

  private Provider<AmazonS3> amazonS3Provider;

  private Provider<CustomizedKeyProvider> customizedKeyProvider;

  private Provider<ExportStreamFactory> exportStreamFactoryProvider;

  private Provider<AppendEventListenerRegistry> appendEventListenerRegistryProvider;

  private Provider<SingleTokenBlockingQueueAppendListener> blockingQueueAppendListenerProvider;

  private Provider<ExportManager> exportManagerProvider;

  /**
   * The same pool goes to the stream server and the decider and is shut down through
   * longRunningPool at exit.
   */
  private Provider<ExecutorService> longRunningPoolProvider;

  private Provider<StreamServer> streamServerProvider;

  private Provider<ExportStreamProcessor> exportStreamProcessorProvider;

  private Provider<UploadTaskRunner> uploadTaskRunnerProvider;

  private Provider<ThreadSleeper> sleeperProvider;

  /**
   * Built only when decider is called, since nothing else in the graph depends on it.
   */
  private Provider<Decider> deciderProvider;

  /**
   * All providers are set up in the constructor, but no object is built until one of the accessor
   * methods asks for it.
   */
  private DaggerStreamManagerServiceComponent(Builder builder) {
    // A plain Java assert, checked only when assertions are enabled; otherwise a null builder
    // fails in initialize.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    // Each call returns a fresh builder with no modules set.
    return new Builder();
  }

  /**
   * Uses default no-argument instances of all four modules.
   */
  public static StreamManagerServiceComponent create() {
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Config comes first because the map database, AWS clients, server and decider all read it.
    this.configProvider = DoubleCheck.provider(CommonModule_ConfigFactory.create(builder.commonModule));
    // One map database backs the stream definition, export definition and export state DAOs, and
    // metadataStore returns the same one.
    this.mapDbProvider = DoubleCheck.provider(DataStoreModule_MapDbFactory.create(builder.dataStoreModule, configProvider));
    this.messageStreamDefDaoProvider = DoubleCheck.provider(DataStoreModule_MessageStreamDefDaoFactory.create(builder.dataStoreModule, mapDbProvider));
    // The same registry instance is passed to the deletion task manager here and to the export
    // manager below.
    this.deleteEventListenerRegistryProvider = DoubleCheck.provider(CommonModule_DeleteEventListenerRegistryFactory.create(builder.commonModule));
    this.deletionTaskManagerProvider = DoubleCheck.provider(DataStoreModule_DeletionTaskManagerFactory.create(builder.dataStoreModule, deleteEventListenerRegistryProvider));
    // The scheduler takes no inputs; the store is its only consumer in this graph.
    this.scheduledCallManagerProvider = DoubleCheck.provider(DataStoreModule_ScheduledCallManagerFactory.create(builder.dataStoreModule));
    this.greengrassTelemetryClientProvider = DoubleCheck.provider(CommonModule_GreengrassTelemetryClientFactory.create(builder.commonModule));
    // The clock is shared by telemetry, the export stream processor and the decider, so all read
    // time from one source.
    this.clockProvider = DoubleCheck.provider(CommonModule_ClockFactory.create(builder.commonModule));
    // The one telemetry manager is shared by the store, export manager and stream server. Its emit
    // schedule starts on the first get of any of these.
    this.telemetryManagerProvider = DoubleCheck.provider(CommonModule_TelemetryManagerFactory.create(builder.commonModule, greengrassTelemetryClientProvider, clockProvider));
    // The store depends on the metadata DAO, the deletion manager and the scheduler, so those must
    // be initialized above.
    this.fileChannelCacheProvider = DoubleCheck.provider(DataStoreModule_FileChannelCacheFactory.create(builder.dataStoreModule, configProvider));
    // The store factory receives config, the stream definition DAO, deletion manager, scheduler,
    // telemetry and file cache all as providers, so the store and those parts share instances with
    // the rest of the graph.
    this.logStoreProvider = DoubleCheck.provider(DataStoreModule_LogStoreFactory.create(builder.dataStoreModule, configProvider, messageStreamDefDaoProvider, deletionTaskManagerProvider, scheduledCallManagerProvider, telemetryManagerProvider, fileChannelCacheProvider));
    // Export definitions and export states are two DAOs over the same map database as the stream
    // definitions.
    this.exportDefinitionDaoProvider = DoubleCheck.provider(ExportModule_ExportDefinitionDaoFactory.create(builder.exportModule, mapDbProvider));
    this.exportStatesDaoProvider = DoubleCheck.provider(ExportModule_ExportStatesDaoFactory.create(builder.exportModule, mapDbProvider));
    this.awsIoTAnalyticsProvider = DoubleCheck.provider(ExportModule_AwsIoTAnalyticsFactory.create(builder.exportModule, configProvider));
    this.amazonKinesisClientProvider = DoubleCheck.provider(ExportModule_AmazonKinesisClientFactory.create(builder.exportModule, configProvider));
    // The HTTP client and the key provider below are the only inputs to the stream factory built
    // without config.
    this.closeableHttpClientProvider = DoubleCheck.provider(ExportModule_CloseableHttpClientFactory.create(builder.exportModule));
    this.awsIoTSitewiseClientProvider = DoubleCheck.provider(ExportModule_AwsIoTSitewiseClientFactory.create(builder.exportModule, configProvider));
    // Each AWS client factory takes the config provider, so all see the one Config instance.
    this.amazonS3Provider = DoubleCheck.provider(ExportModule_AmazonS3Factory.create(builder.exportModule, configProvider));
    this.customizedKeyProvider = DoubleCheck.provider(ExportModule_CustomizedKeyProviderFactory.create(builder.exportModule));
    // All export-destination clients feed the one stream factory, and they share the singleton
    // config.
    this.exportStreamFactoryProvider = DoubleCheck.provider(ExportModule_ExportStreamFactoryFactory.create(builder.exportModule, awsIoTAnalyticsProvider, amazonKinesisClientProvider, closeableHttpClientProvider, awsIoTSitewiseClientProvider, amazonS3Provider, configProvider, customizedKeyProvider));
    // The append registry is shared by the export manager and the stream server.
    this.appendEventListenerRegistryProvider = DoubleCheck.provider(CommonModule_AppendEventListenerRegistryFactory.create(builder.commonModule));
    // The single blocking-queue listener goes to both the export manager and the decider.
    this.blockingQueueAppendListenerProvider = DoubleCheck.provider(CommonModule_BlockingQueueAppendListenerFactory.create(builder.commonModule));
    // The export manager takes the same listener registries and store as the server. This lets
    // appends and deletions reach the exporters through shared instances.
    this.exportManagerProvider = DoubleCheck.provider(ExportModule_ExportManagerFactory.create(builder.exportModule, exportDefinitionDaoProvider, exportStatesDaoProvider, exportStreamFactoryProvider, appendEventListenerRegistryProvider, blockingQueueAppendListenerProvider, messageStreamDefDaoProvider, logStoreProvider, deleteEventListenerRegistryProvider, telemetryManagerProvider));
    // Takes no other providers, so its setup depends only on the common module.
    this.longRunningPoolProvider = DoubleCheck.provider(CommonModule_LongRunningPoolFactory.create(builder.commonModule));
    // The server shares the store, export manager, pool, append registry and telemetry manager
    // with the rest of the graph.
    this.streamServerProvider = DoubleCheck.provider(StreamServerModule_StreamServerFactory.create(builder.streamServerModule, configProvider, logStoreProvider, exportManagerProvider, longRunningPoolProvider, appendEventListenerRegistryProvider, telemetryManagerProvider));
    // Gets the same store instance as the server.
    this.exportStreamProcessorProvider = DoubleCheck.provider(ExportModule_ExportStreamProcessorFactory.create(builder.exportModule, logStoreProvider, clockProvider, configProvider));
    // Gets the export manager through its provider, so it uses the instance the server and decider
    // also receive.
    this.uploadTaskRunnerProvider = DoubleCheck.provider(ExportModule_UploadTaskRunnerFactory.create(builder.exportModule, configProvider, exportManagerProvider));
    // The sleeper is created only for the decider, its one consumer here.
    this.sleeperProvider = DoubleCheck.provider(CommonModule_SleeperFactory.create(builder.commonModule));
    // The decider is wired last because it depends on nearly every export component, plus the
    // shared pool, clock and sleeper.
    this.deciderProvider = DoubleCheck.provider(ExportModule_DeciderFactory.create(builder.exportModule, configProvider, longRunningPoolProvider, exportStreamProcessorProvider, exportManagerProvider, uploadTaskRunnerProvider, logStoreProvider, blockingQueueAppendListenerProvider, clockProvider, sleeperProvider));
  }

  /**
   * Each accessor calls get on a DoubleCheck provider, so the shutdown hook receives the same
   * objects startup created and started.
   */
  @Override
  public StreamServer streamServer() {
    return streamServerProvider.get();
  }

  @Override
  public Decider decider() {
    // The first call builds the decider along with everything its factory asks for from the
    // providers it holds.
    return deciderProvider.get();
  }

  @Override
  public ExecutorService longRunningPool() {
    // Returns the pool already given to the server and decider, which the shutdown hook shuts down
    // before closing the stores.
    return longRunningPoolProvider.get();
  }

  @Override
  public Store store() {
    // The same store instance given to the server, export manager, processor and decider.
    return logStoreProvider.get();
  }

  @Override
  public DB metadataStore() {
    // The map database behind the DAOs, which is closed separately from the store.
    return mapDbProvider.get();
  }

  @Override
  public TelemetryManager telemetryManager() {
    // If nothing has requested telemetry yet, this get creates it.
    return telemetryManagerProvider.get();
  }

  /**
   * Any module not supplied is created with its default constructor in build. Passing null to a
   * setter fails immediately instead.
   */
  public static final class Builder {
    /**
     * Null until set or filled in by build.
     */
    private CommonModule commonModule;

    private DataStoreModule dataStoreModule;

    private ExportModule exportModule;

    private StreamServerModule streamServerModule;

    private Builder() {}

    /**
     * Fills in missing modules before construction, so initialize never sees a null module.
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
      // The builder is handed over whole so initialize reads the four module fields from it.
      return new DaggerStreamManagerServiceComponent(this);
    }

    public Builder commonModule(CommonModule commonModule) {
      // checkNotNull throws NullPointerException for null and otherwise returns the module.
      this.commonModule = Preconditions.checkNotNull(commonModule);
      // Returns this so setters can be chained before build.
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
