/*
 * A Dagger module that assembles the export pipeline on top of the data store bindings. It builds
 * the metadata DAOs for export definitions and persisted export states, one AWS client per target
 * service, the filter chain that picks streams to upload, and the Decider, ExportManager,
 * UploadTaskRunner and ExportStreamFactory that run exports. Config feeds AWSClientFactory, the
 * clients feed ExportStreamFactory, that feeds ExportManager, and ExportManager feeds both
 * UploadTaskRunner and Decider. Every provider is a singleton, so each binding is built once per
 * component and shared by all consumers; the LogStore and the stream-definition DAO come from
 * DataStoreModule through its qualifiers.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MapDbMetadataDao;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.AWSClientFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamFactory;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.export.PersistedSuccessExportStatesV1;
import com.amazonaws.iot.greengrass.streammanager.export.decider.Decider;
import com.amazonaws.iot.greengrass.streammanager.export.filter.DisabledExportPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportExceptionPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.export.filter.InProgressUploadPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.filter.PriorityStreamCollector;
import com.amazonaws.iot.greengrass.streammanager.export.filter.UserBatchSettingPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProviderImpl;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.s3.AmazonS3;

import dagger.Module;
import dagger.Provides;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.mapdb.DB;

/**
 * Including DataStoreModule makes its DB, LogStore and stream-definition DAO injectable in the
 * providers below.
 */
@Module(includes = {CommonModule.class, DataStoreModule.class})
class ExportModule {
    private static final String UPLOAD_WORKER_POOL = "uploadWorkerPool";

    // Qualifiers used only inside this module to name the two export DAOs.
    private static final String EXPORT_DEFINITION_DAO = "export.definition";
    private static final String EXPORT_STATES_DAO = "export.states";

    // Stores export definitions in the same MapDB file as stream definitions, in the collection
    // named by ExportDefinitionDaoV1.getMapDBKey.
    @Provides
    @Singleton
    @Named(EXPORT_DEFINITION_DAO)
    MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao(DB db) {
        return new MapDbMetadataDao<String, ExportDefinitionDaoV1>(
                db, new ExportDefinitionDaoV1().getMapDBKey(), String.class,
                ExportDefinitionDaoV1.class);
    }

    // Keys persisted success states by ExportStreamIdentifierV1 rather than String, so that key
    // class is handed to the DAO.
    @Provides
    @Singleton
    @Named(EXPORT_STATES_DAO)
    MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao(DB db) {
        return new MapDbMetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1>(
                db, new PersistedSuccessExportStatesV1().getMapDBKey(), ExportStreamIdentifierV1.class,
                PersistedSuccessExportStatesV1.class);
    }

    // Each client provider builds its own AWSClientFactory from the AWS and exporter config
    // sections; as singletons, each client is created once.
    @Provides
    @Singleton
    AWSIoTAnalytics awsIoTAnalytics(final Config config) {
        return new AWSClientFactory(config.getAwsConfig(), config.getExporterConfig())
                .createIotAnalyticsClient();
    }

    @Provides
    @Singleton
    AWSIoTSiteWise awsIoTSitewiseClient(final Config config) {
        return new AWSClientFactory(config.getAwsConfig(), config.getExporterConfig())
                .createIotSitewiseClient();
    }


    @Provides
    @Singleton
    AmazonKinesis amazonKinesisClient(final Config config) {
        return new AWSClientFactory(config.getAwsConfig(), config.getExporterConfig())
                .createAWSKinesisClient();
    }

    @Provides
    @Singleton
    AmazonS3 amazonS3(final Config config) {
        return new AWSClientFactory(config.getAwsConfig(), config.getExporterConfig())
                .createS3Client();
    }

    // Default Apache HTTP client, passed only to ExportStreamFactory in this module.
    @Provides
    @Singleton
    CloseableHttpClient closeableHttpClient() {
        return HttpClients.createDefault();
    }

    // A cached pool creates threads on demand with no upper bound and reuses idle ones.
    @Provides
    @Singleton
    @Named(UPLOAD_WORKER_POOL)
    ExecutorService uploadWorkerPool() {
        return Executors.newCachedThreadPool();
    }

    // longRunningPool is the unqualified ExecutorService binding, separate from the named upload
    // worker pool above.
    @Provides
    @Singleton
    Decider decider(final Config config,
                    ExecutorService longRunningPool,
                    final ExportStreamProcessor exportStreamProcessor,
                    final ExportManager exportManager,
                    final UploadTaskRunner uploadTaskRunner,
                    @Named(DataStoreModule.LOG_STORE) final Store store,
                    SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                    final Clock clock,
                    final ThreadSleeper sleeper) {
        return new Decider(config.getExporterConfig(), longRunningPool, exportStreamProcessor, exportManager,
                uploadTaskRunner, store, singleTokenBlockingQueueAppendListener, clock, sleeper);
    }

    @Provides
    @Singleton
    ExportStreamProcessor exportStreamProcessor(
            @Named(DataStoreModule.LOG_STORE) final Store store,
            final Clock clock,
            final Config config) {
        // Predicate.and short-circuits from left to right, so a stream is selected only if all
        // four checks pass, and later checks run only after earlier ones accept; for example, a
        // stream rejected as disabled never reaches the Store-backed batch-setting check.
        Predicate<ExportStream> exportStreamPredicate = new DisabledExportPredicate();
        exportStreamPredicate = exportStreamPredicate.and(new InProgressUploadPredicate());
        exportStreamPredicate = exportStreamPredicate.and(new ExportExceptionPredicate(
                clock, config.getExporterConfig()));
        exportStreamPredicate = exportStreamPredicate.and(new UserBatchSettingPredicate(store));

        // Streams that pass the chained filter are gathered by PriorityStreamCollector.
        return new ExportStreamProcessor(exportStreamPredicate, new PriorityStreamCollector());
    }

    @Provides
    @Singleton
    UploadTaskRunner uploadTaskRunner(final Config config,
                                      final ExportManager exportManager) {
        // UploadTaskRunner receives the same singleton ExportManager that Decider uses.
        return new UploadTaskRunner(config.getExporterConfig(), exportManager);
    }

    @Provides
    @Singleton
    ExportManager exportManager(
            @Named(EXPORT_DEFINITION_DAO) MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao,
            @Named(EXPORT_STATES_DAO) MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao,
            final ExportStreamFactory exportStreamFactory,
            final AppendEventListenerRegistry appendEventListenerRegistry,
            SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
            @Named(DataStoreModule.MESSAGE_STREAM_DEF_DAO)
            MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao,
            @Named(DataStoreModule.LOG_STORE) Store store,
            DeleteMessagesListenerRegistry deleteMessagesListenerRegistry,
            TelemetryManager telemetryManager) {
        // The constructor order differs from the parameter list: deleteMessagesListenerRegistry is
        // passed before store.
        return new ExportManager(exportDefinitionDao, exportStatesDao,
                exportStreamFactory, appendEventListenerRegistry,
                singleTokenBlockingQueueAppendListener, messageStreamDefDao, deleteMessagesListenerRegistry,
                store, telemetryManager);
    }

    @Provides
    @Singleton
    CustomizedKeyProvider customizedKeyProvider() {
        return new CustomizedKeyProviderImpl();
    }

    // Gathers every service client, the exporter config and the key provider into one factory for
    // building export streams.
    @Provides
    @Singleton
    ExportStreamFactory exportStreamFactory(final AWSIoTAnalytics awsIoTAnalyticsClient,
                                            final AmazonKinesis kinesisClient,
                                            final CloseableHttpClient httpClient,
                                            final AWSIoTSiteWise awsIoTSitewiseClient,
                                            final AmazonS3 s3Client,
                                            final Config config,
                                            final CustomizedKeyProvider customizedKeyProvider) {
        return new ExportStreamFactory(awsIoTAnalyticsClient, kinesisClient, httpClient,
                awsIoTSitewiseClient, s3Client, config.getExporterConfig(),
                customizedKeyProvider);
    }
}
