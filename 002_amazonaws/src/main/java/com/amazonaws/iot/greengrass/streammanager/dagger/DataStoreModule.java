package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;

import com.amazonaws.iot.greengrass.streammanager.dao.MapDbMetadataDao;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.log.LogStore;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Data storing and retrieval classes for the application.
 */
@Module
class DataStoreModule {
    public static final String LOG_STORE = "logstore";

    static final String MESSAGE_STREAM_DEF_DAO = "store.messageStreamDefinition";

    public static final String METADATA_DB_FILE_NAME = "stream_manager_metadata_store";

    private static final String FILE_CHANNEL_CACHE = "filechannelcache";

    /**
     * This is the retry count handed to DeletionTaskManager.
     */
    public static final int DELETION_RETRY_COUNT = 10;

    /**
     * This is the number of threads in the pool that runs perpetual scheduled tasks.
     */
    public static final int SCHEDULED_TASK_THREAD_COUNT = 3;

    /**
     * The MapDB store to back metadata.
     * @param config application config
     * @return map db store
     */
    @Provides
    @Singleton
    public DB mapDb(final Config config) {
        try {
            File metadataDbFile = config.getStoreConfig().getRootDir().resolve(METADATA_DB_FILE_NAME).toFile();
            // With transactions enabled, changes are durable only after commit. closeOnJvmShutdown
            // closes the file when the JVM exits.
            DB mapDb = DBMaker.fileDB(metadataDbFile)
                    .transactionEnable()
                    .closeOnJvmShutdown()
                    .make();
            // Permissions are set after make() because the file may not exist before it. The
            // result is owner and group read/write, no access for others.
            setMetadataDbPermissions(metadataDbFile.toPath());
            return mapDb;
        } catch (IOException e) {
            // The IOException is wrapped as unchecked because the generated factory's get() cannot
            // throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static void setMetadataDbPermissions(final Path path) throws IOException {
        // On file systems without a POSIX view, the file keeps its default permissions.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-rw----"));
        }
    }

    /**
     * DAO for message stream definitions.
     * @param db metadata db
     * @return dao for message stream definitions
     */
    @Provides
    @Singleton
    @Named(MESSAGE_STREAM_DEF_DAO)
    public MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao(final DB db) {
        return new MapDbMetadataDao<>(db,
                new MessageStreamDefinitionDaoV1().getMapDBKey(),
                String.class,
                MessageStreamDefinitionDaoV1.class);
    }

    /**
     * Cleaning task manager.
     * @return deletion task manager
     */
    @Provides
    @Singleton
    public DeletionTaskManager deletionTaskManager() {
        // Uses one thread, a 1-minute unit, and up to DELETION_RETRY_COUNT retries.
        return new DeletionTaskManager(Executors.newSingleThreadScheduledExecutor(),
                1,
                TimeUnit.MINUTES,
                DELETION_RETRY_COUNT);
    }

    /**
     * The scheduled call manager to run regular tasks.
     * @return scheduled call manager
     */
    @Provides
    @Singleton
    public PerpetualScheduledTaskManager scheduledCallManager() {
        // Tasks run on SCHEDULED_TASK_THREAD_COUNT threads with a 1-minute period.
        return new PerpetualScheduledTaskManager(Executors.newScheduledThreadPool(SCHEDULED_TASK_THREAD_COUNT),
                Duration.ofMinutes(1));
    }

    /**
     * Initialize the file channel cache.
     * @param config stream manager config
     * @return class
     */
    @Provides
    @Singleton
    @Named(FILE_CHANNEL_CACHE)
    public Object fileChannelCache(final Config config) {
        // This binding exists for its side effect: it initializes the static cache, with the
        // open-file limit taken from the store config.
        FileChannelCache.initialize(FileChannelCache.DEFAULT_FILE_OPEN_DURATION,
                config.getStoreConfig().getMaxOpenFiles());
        // Any non-null token works here, because the factory rejects null. Consumers never read
        // the value.
        return void.class;
    }

    /**
     * The main datastore for the application.
     * @param config application config
     * @param messageStreamDefDao message stream definition dao
     * @param deletionTaskManager remove expired data task runner
     * @param scheduledTaskManager perpetual cron job runner
     * @param fileChannelCache ensure this is loaded
     * @return datastore
     */
    @Provides
    @Singleton
    @Named(LOG_STORE)
    public Store logStore(final Config config,
                          @Named(DataStoreModule.MESSAGE_STREAM_DEF_DAO) final
                          MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao,
                          final DeletionTaskManager deletionTaskManager,
                          final PerpetualScheduledTaskManager scheduledTaskManager,
                          @Named(FILE_CHANNEL_CACHE) final Object fileChannelCache) {
        try {
            // fileChannelCache is unused. It is injected only so the cache is initialized before
            // LogStore is constructed.
            return new LogStore(config.getStoreConfig(), messageStreamDefDao, deletionTaskManager, scheduledTaskManager);
        } catch (StoreException e) {
            throw new RuntimeException(e);
        }
    }
}
