/*
 * A Dagger module that builds the persistence layer: one file-backed MapDB database, a metadata
 * DAO over it for stream definitions, the log-based Store, and the two scheduled task managers the
 * store uses. Each provider is a singleton, so the DB is opened once and shared by every DAO built
 * from it. The Store provider asks for the file-channel-cache binding only so that
 * FileChannelCache.initialize runs before the LogStore is constructed. Checked failures during
 * construction are rethrown as RuntimeException, so a bad root directory or store config fails the
 * first lookup of that binding rather than returning null.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;

import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MapDbMetadataDao;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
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

@Module
class DataStoreModule {
    /**
     * Qualifier shared with ExportModule, so both modules inject the same stream-definition DAO
     * binding.
     */
    static final String MESSAGE_STREAM_DEF_DAO = "store.messageStreamDefinition";
    public static final String LOG_STORE = "logstore";
    /**
     * Private qualifier: only logStore in this module depends on the cache marker.
     */
    private static final String FILE_CHANNEL_CACHE = "filechannelcache";

    /**
     * Resolved against the store root directory; the whole MapDB database lives in this one file.
     */
    public static final String METADATA_DB_FILE_NAME = "stream_manager_metadata_store";

    public static final int DELETION_RETRY_COUNT = 10;
    /**
     * Thread count for the pool behind PerpetualScheduledTaskManager.
     */
    public static final int SCHEDULED_TASK_THREAD_COUNT = 3;

    /**
     * Keys stream definitions by String in the MapDB collection named by the DAO's own
     * getMapDBKey, read from a throwaway instance.
     */
    @Provides
    @Singleton
    @Named(MESSAGE_STREAM_DEF_DAO)
    public MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao(DB db) {
        return new MapDbMetadataDao<String, MessageStreamDefinitionDaoV1>(
                db, new MessageStreamDefinitionDaoV1().getMapDBKey(), String.class,
                MessageStreamDefinitionDaoV1.class);
    }

    /**
     * fileChannelCache is never read here; declaring it makes Dagger call fileChannelCache(config)
     * first, so the cache is initialized with the configured open-file limit before LogStore is
     * constructed.
     */
    @Provides
    @Singleton
    @Named(LOG_STORE)
    public Store logStore(final Config config,
                          @Named(MESSAGE_STREAM_DEF_DAO)
                          MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao,
                          DeletionTaskManager deletionTaskManager,
                          PerpetualScheduledTaskManager scheduledTaskManager,
                          TelemetryManager telemetryManager,
                          @Named(FILE_CHANNEL_CACHE) final Object fileChannelCache) {
        try {
            return new LogStore(config.getStoreConfig(), messageStreamDefDao, deletionTaskManager,
                    scheduledTaskManager, telemetryManager);
        } catch (StoreException e) {
            // Provider methods cannot throw checked exceptions, so StoreException is wrapped with
            // its cause kept.
            throw new RuntimeException(e);
        }
    }

    @Provides
    @Singleton
    @Named(FILE_CHANNEL_CACHE)
    public Object fileChannelCache(final Config config) {
        // Initializes a process-wide cache; the value this provider returns carries no data.
        FileChannelCache.initialize(FileChannelCache.DEFAULT_FILE_OPEN_DURATION,
                config.getStoreConfig().getMaxOpenFiles());
        // void.class serves as a non-null marker, because Dagger rejects null from a provider that
        // is not @Nullable.
        return void.class;
    }

    @Provides
    @Singleton
    public DB mapDb(final Config config) {
        try {
            final File metadataDbFile = config.getStoreConfig().getRootDir()
                    .resolve(METADATA_DB_FILE_NAME).toFile();
            // transactionEnable lets MapDB commit writes atomically; closeOnJvmShutdown registers
            // a hook that closes the file when the JVM exits normally.
            final DB mapDb = DBMaker.fileDB(metadataDbFile)
                    .transactionEnable()
                    .closeOnJvmShutdown()
                    .make();
            // Runs after make() because changing permissions needs the file to exist, and make()
            // creates it on first run.
            setOwnerGroupReadWrite(metadataDbFile.toPath());
            return mapDb;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setOwnerGroupReadWrite(final Path path) throws IOException {
        // On file systems without a POSIX view, such as Windows, this step is skipped and the
        // default permissions stay.
        if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // rw-rw----: owner and group may read and write, others get no access.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-rw----"));
        }
    }

    @Provides
    @Singleton
    public DeletionTaskManager deletionTaskManager(
            final DeleteMessagesListenerRegistry deleteMessagesListenerRegistry) {
        // A single-thread scheduler runs deletion tasks one at a time; the one-minute interval and
        // the retry count of 10 pass through unchanged.
        return new DeletionTaskManager(
                Executors.newSingleThreadScheduledExecutor(), 1, TimeUnit.MINUTES, DELETION_RETRY_COUNT,
                deleteMessagesListenerRegistry);
    }

    @Provides
    @Singleton
    public PerpetualScheduledTaskManager scheduledCallManager() {
        // With three pool threads, up to three scheduled tasks can run at once; the one-minute
        // Duration goes to the manager.
        return new PerpetualScheduledTaskManager(
                Executors.newScheduledThreadPool(SCHEDULED_TASK_THREAD_COUNT),
                Duration.ofMinutes(1)
        );
    }
}
