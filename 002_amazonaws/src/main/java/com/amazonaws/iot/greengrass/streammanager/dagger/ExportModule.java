package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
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
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportExceptionPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.export.filter.InProgressUploadPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.filter.PriorityStreamCollector;
import com.amazonaws.iot.greengrass.streammanager.export.filter.UserBatchSettingPredicate;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;
import com.amazonaws.services.kinesis.AmazonKinesis;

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
 * Pulls in CommonModule and DataStoreModule so that Config, DB, the clock, the sleeper and the
 * "logstore" Store can be injected here.
 */
@Module(includes = {CommonModule.class, DataStoreModule.class})
class ExportModule {
    // Qualifier names; a consumer must use the same string or Dagger binds a different or missing
    // key.
    private static final String UPLOAD_WORKER_POOL = "uploadWorkerPool";
    private static final String EXPORT_DEFINITION_DAO = "export.definition";
    private static final String EXPORT_STATES_DAO = "export.states";

    // The export definition DAO is kept in the map whose name comes from
    // ExportDefinitionDaoV1.getMapDBKey(), keyed by String.
    @Provides
    @Singleton
    @Named(EXPORT_DEFINITION_DAO)
    MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao(DB db) {
        return new MapDbMetadataDao<>(
                db, new ExportDefinitionDaoV1().getMapDBKey(), String.class, ExportDefinitionDaoV1.class);
    }

    // Export progress is persisted per ExportStreamIdentifierV1 in its own MapDB map, separate
    // from the definitions map.
    @Provides
    @Singleton
    @Named(EXPORT_STATES_DAO)
    MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao(DB db) {
        return new MapDbMetadataDao<>(
                db, new PersistedSuccessExportStatesV1().getMapDBKey(), ExportStreamIdentifierV1.class,
                PersistedSuccessExportStatesV1.class);
    }

    // The Kinesis and IoT Analytics clients each get their own AWSClientFactory built from the
    // same AWS and exporter config, so both share those settings.
    @Provides
    @Singleton
    AWSIoTAnalytics awsIoTAnalytics(Config config) {
        return new AWSClientFactory(
                config.getAwsConfig(), config.getExporterConfig()).createIotAnalyticsClient();
    }

    @Provides
    @Singleton
    AmazonKinesis amazonKinesisClient(Config config) {
        return new AWSClientFactory(
                config.getAwsConfig(), config.getExporterConfig()).createAWSKinesisClient();
    }

    // One shared default Apache HTTP client for all export streams; as a singleton it lives as
    // long as the component.
    @Provides
    @Singleton
    CloseableHttpClient closeableHttpClient() {
        return HttpClients.createDefault();
    }

    // Unbounded cached pool: threads are created on demand, so upload concurrency is limited only
    // by how many tasks are submitted.
    @Provides
    @Singleton
    @Named(UPLOAD_WORKER_POOL)
    ExecutorService uploadWorkerPool() {
        return Executors.newCachedThreadPool();
    }

    // Only the exporter part of Config reaches the Decider. The unqualified ExecutorService is a
    // different binding from the named upload worker pool.
    @Provides
    @Singleton
    Decider decider(Config config, ExecutorService longRunningPool,
                    ExportStreamProcessor exportStreamProcessor,
                    ExportManager exportManager,
                    UploadTaskRunner uploadTaskRunner,
                    @Named("logstore") Store store,
                    SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                    Clock clock,
                    ThreadSleeper sleeper) {
        return new Decider(config.getExporterConfig(), longRunningPool,
                exportStreamProcessor, exportManager, uploadTaskRunner,
                store, singleTokenBlockingQueueAppendListener, clock, sleeper);
    }

    // Streams pass only if every predicate accepts them; and() short-circuits, so a stream
    // rejected by InProgressUploadPredicate never reaches the exception or batch-setting checks.
    // PriorityStreamCollector then gathers the survivors.
    @Provides
    @Singleton
    ExportStreamProcessor exportStreamProcessor(@Named("logstore") Store store,
                                                Clock clock) {
        Predicate<ExportStream> predicate = new InProgressUploadPredicate();
        predicate = predicate.and(new ExportExceptionPredicate(clock));
        predicate = predicate.and(new UserBatchSettingPredicate(store));
        return new ExportStreamProcessor(predicate, new PriorityStreamCollector());
    }

    @Provides
    @Singleton
    UploadTaskRunner uploadTaskRunner(Config config, ExportManager exportManager) {
        return new UploadTaskRunner(config.getExporterConfig(), exportManager);
    }

    // The message stream definition DAO comes from the "store.messageStreamDefinition" binding,
    // which must exist in an included module.
    @Provides
    @Singleton
    ExportManager exportManager(@Named(EXPORT_DEFINITION_DAO) MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao,
                                @Named(EXPORT_STATES_DAO) MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao,
                                ExportStreamFactory exportStreamFactory,
                                AppendEventListenerRegistry appendEventListenerRegistry,
                                SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                                @Named("store.messageStreamDefinition") MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao) {
        return new ExportManager(
                exportDefinitionDao, exportStatesDao, exportStreamFactory, appendEventListenerRegistry,
                singleTokenBlockingQueueAppendListener, messageStreamDefDao);
    }

    // One factory holds both AWS clients and the HTTP client, so every export stream it makes
    // shares them.
    @Provides
    @Singleton
    ExportStreamFactory exportStreamFactory(AWSIoTAnalytics awsIoTAnalyticsClient,
                                            AmazonKinesis kinesisClient,
                                            CloseableHttpClient httpClient) {
        return new ExportStreamFactory(awsIoTAnalyticsClient, kinesisClient, httpClient);
    }
}
