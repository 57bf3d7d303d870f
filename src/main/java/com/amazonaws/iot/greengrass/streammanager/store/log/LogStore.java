/*
 * Manages a set of message streams, each kept on disk as a MessageStreamLog, with stream
 * definitions persisted through a metadata DAO keyed by stream name. The constructor opens every
 * stream found in metadata and then schedules a periodic TTL pass over the open logs. Create and
 * update fill defaults into the caller's definition, build a MessageStreamLogConfig from it, apply
 * it to the log, persist the definition and pass the stream's TTL to the scheduler. Streams that
 * are in metadata but not in the in-memory map are opened on first use. Closing sets a one-way
 * flag, closes and drops every open log, and shuts down both task managers.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.StorageStatus;
import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.MessageStreamDefinitionDaoV1;
import com.amazonaws.iot.greengrass.streammanager.store.DeletionTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.MessageInputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.MessageOutputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.PerpetualScheduledTaskManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.IncompleteDeletionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreClosedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamAlreadyExistsException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamDoesNotExistException;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Log Based Persistent Store that persist messages as logs. Each stream is treated as a log of
 * message entries. The implementation has two parts of data that get written to the disk
 * 1. Metadata Store - A metadata Store that stores the Meta information such as stream definitions
 * used for book keeping.
 * 2. MessageStreamLog - Actual data associated with each message stream. The name of each stream
 * points to the directory where the data for the stream is
 * stored under the rootDir, segments are stored as segmentName.log files.
 * For example,
 *   rootDir/stream1/
 *      0000000000000000001.log
 *      0000000000000000002.log
 *   rootDir/stream2/
 *      0000000000000000003.log
 *      0000000000000000004.log
 */
public class LogStore implements Store {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Interval given when the TTL pass is first scheduled; create, update and open later pass each
     * stream's own TTL to the scheduler through updateInterval.
     */
    private static final Duration STREAM_CLEANUP_TIME = Duration.ofHours(1);

    /**
     * Persisted definitions keyed by stream name; this, not the logs map, decides whether a stream
     * exists.
     */
    private final MetadataDao<String, MessageStreamDefinitionDaoV1> msgStreamDefDao;
    private final Config.StoreConfig config;
    /**
     * Open logs by stream name, a subset of the metadata keys; a concurrent map because the TTL
     * task iterates it without holding the store's lock.
     */
    private final ConcurrentHashMap<String, MessageStreamLog> logs;
    private final DeletionTaskManager deletionTaskManager;
    private final PerpetualScheduledTaskManager scheduledTaskManager;
    private final TelemetryManager telemetryManager;
    /**
     * Read and written only inside synchronized methods; once set to true nothing resets it.
     */
    private boolean isClosed;

    /**
     * Create an instance of LogStore object. This constructor may take long time to finish as it
     * scans the files/directories under the rootDir to load existing streams.
     *
     * @param config               store config
     * @param msgStreamDefDao      stores the message streams
     * @param deletionTaskManager  the deletion task manager
     * @param scheduledTaskManager the manager running the periodic TTL cleanup
     * @param telemetryManager     receives the metrics of the stream logs
     */
    public LogStore(Config.StoreConfig config, MetadataDao<String,
            MessageStreamDefinitionDaoV1> msgStreamDefDao,
                    DeletionTaskManager deletionTaskManager,
                    PerpetualScheduledTaskManager scheduledTaskManager,
                    TelemetryManager telemetryManager) throws StoreException {
        this.msgStreamDefDao = msgStreamDefDao;
        this.config = config;
        this.logs = new ConcurrentHashMap<>();
        this.isClosed = false;
        this.deletionTaskManager = deletionTaskManager;
        this.scheduledTaskManager = scheduledTaskManager;
        this.telemetryManager = telemetryManager;

        // open all the existing streams
        for (MessageStreamDefinitionDaoV1 stream : msgStreamDefDao.listAllObjects()) {
            // Each stored definition is rebuilt into a log config and opened, so one stream that
            // fails to open makes the whole constructor throw.
            getOrOpenMessageStreamLog(stream.getName());
        }
        // Scheduled after the loop so the first pass already sees every stream opened above.
        scheduleTtlCleanup();
    }

    private void scheduleTtlCleanup() {
        // Runs each interval over the open logs only; streams without a TTL are skipped, and any
        // Throwable is caught per log so one failing stream neither stops the others nor ends the
        // task.
        scheduledTaskManager.schedule(() -> {
            for (MessageStreamLog log : logs.values()) {
                try {
                    if (log.getConfig().getTtl() != null) {
                        log.handleTtl();
                    }
                } catch (Throwable t) {
                    LOGGER.warn("Unable to open stream {}", log.getConfig().getName(), t);
                }
            }

            return true;
        }, STREAM_CLEANUP_TIME);
    }

    @Override
    public synchronized void createMessageStream(MessageStreamDefinition streamDefinition)
            throws StoreException {
        if (isClosed) {
            throw new StoreClosedException("the store is already closed");
        }

        // Two checks: an open log, or a definition that is stored but not yet opened.
        if (logs.containsKey(streamDefinition.getName())) {
            throw new StreamAlreadyExistsException("the message stream already exists");
        }

        if (msgStreamDefDao.get(streamDefinition.getName()).isPresent()) {
            throw new StreamAlreadyExistsException("the message stream already exists in the metadata store");
        }

        // Also writes the defaults back into streamDefinition, so the definition persisted below
        // carries the filled-in sizes, persistence and flush flag.
        MessageStreamLogConfig messageStreamLogConfig = applyDefaultsAndBuildConfig(streamDefinition);
        // The log is created before the definition is stored, so if openOrCreate throws, nothing
        // is written to metadata.
        MessageStreamLog log = MessageStreamLog.openOrCreate(messageStreamLogConfig, deletionTaskManager,
                telemetryManager);
        msgStreamDefDao.put(streamDefinition.getName(), new MessageStreamDefinitionDaoV1(streamDefinition));
        scheduledTaskManager.updateInterval(log.getConfig().getTtl());
        // Added to the map last, only after opening and persisting have both succeeded.
        logs.put(streamDefinition.getName(), log);
    }

    /**
     * Changes the limits of an existing stream. They apply from its next append or TTL pass;
     * stored data is not trimmed here.
     */
    @Override
    public synchronized void updateMessageStream(MessageStreamDefinition streamDefinition) throws StoreException {
        if (isClosed) {
            throw new StoreClosedException("the store is already closed");
        }
        // Throws StreamDoesNotExistException when the name is not in metadata, so update never
        // creates a stream.
        MessageStreamLog log = getOrOpenMessageStreamLog(streamDefinition.getName());
        // The live log takes the new config before the definition is persisted; a failure in
        // update leaves the stored definition unchanged.
        log.update(applyDefaultsAndBuildConfig(streamDefinition));
        msgStreamDefDao.put(streamDefinition.getName(), new MessageStreamDefinitionDaoV1(streamDefinition));
        scheduledTaskManager.updateInterval(log.getConfig().getTtl());
    }

    /**
     * Null or non-positive segment and stream sizes fall back to 16777216 bytes (16 MiB) and
     * 268435456 bytes (256 MiB); for example a definition with segment size 0 and no export limit
     * gets a 16777216-byte segment and a 16777216-byte message cap. The argument is mutated in
     * place.
     */
    private MessageStreamLogConfig applyDefaultsAndBuildConfig(MessageStreamDefinition streamDefinition) {
        Duration ttl = null;
        if (streamDefinition.getTimeToLiveMillis() != null) {
            // A TTL of 60000 becomes a 60-second Duration; a null TTL stays null, which the TTL
            // task treats as no expiry.
            ttl = Duration.ofMillis(streamDefinition.getTimeToLiveMillis());
        }

        long segmentSize = 16777216L;
        if (streamDefinition.getStreamSegmentSize() != null && streamDefinition.getStreamSegmentSize() > 0) {
            segmentSize = streamDefinition.getStreamSegmentSize();
        }


        if (streamDefinition.getPersistence() == null) {
            streamDefinition.setPersistence(MessageStreamLogConfig.DEFAULT_PERSISTENCE);
        }

        streamDefinition.setStreamSegmentSize(segmentSize);
        long streamSize = 268435456L;
        if (streamDefinition.getMaxSize() != null && streamDefinition.getMaxSize() > 0) {
            streamSize = streamDefinition.getMaxSize();
        }
        streamDefinition.setMaxSize(streamSize);

        if (streamDefinition.getFlushOnWrite() == null) {
            streamDefinition.setFlushOnWrite(false);
        }

        return MessageStreamLogConfig.builder()
                .name(streamDefinition.getName())
                .rootDir(config.getRootDir())
                .maxStreamBytes(streamDefinition.getMaxSize())
                .maxSegmentBytes(streamDefinition.getStreamSegmentSize())
                .strategyOnFull(streamDefinition.getStrategyOnFull())
                .ttl(ttl)
                .persistence(streamDefinition.getPersistence())
                .flushOnWrite(streamDefinition.getFlushOnWrite())
                .maxMessageSizeBytes(ExportManager
                        .getMaxMessageSizeBytes(streamDefinition.getExportDefinition())
                        .orElse(Math.toIntExact(streamDefinition.getStreamSegmentSize())))
                .enableLostAndFoundFiles(config.isEnableLostAndFoundFiles())
                .build();
    }

    @Override
    public synchronized void deleteMessageStream(String streamName) throws StoreException {
        // Unlike the other mutators, this does not check isClosed; existence is judged by metadata
        // alone.
        Optional<MessageStreamDefinitionDaoV1> defOptional = msgStreamDefDao.get(streamName);
        if (!defOptional.isPresent()) {
            throw new StreamDoesNotExistException(String.format("the message stream %s doesn't exist", streamName));
        }

        // remove from metadata store
        msgStreamDefDao.delete(streamName);

        // remove from the in-memory logs, close and remove all the artifacts
        try {
            MessageStreamLog log = logs.remove(streamName);
            if (log != null) {
                // An open log deletes its own files; an unopened stream has its directory under
                // rootDir removed directly.
                log.delete();
            } else {
                // the log is not open, remove its directory directly
                MessageStreamDefinitionDaoV1 def = defOptional.get();
                FileUtils.deleteDirectory(config.getRootDir().resolve(def.getName()).toFile());
            }
        } catch (IOException e) {
            throw new IncompleteDeletionException(String.format("the artifacts of message stream %s might not be "
                    + "deleted completely", streamName), e);
        }
    }

    @Override
    public MessageStreamDefinition getMessageStreamDefinition(String streamName) throws StoreException {
        // Served from metadata only, without the store lock or a closed check, and without opening
        // the log.
        return msgStreamDefDao
                .get(streamName)
                .orElseThrow(() -> new StreamDoesNotExistException(
                        String.format("the message stream %s doesn't exist", streamName))).getMessageStreamDefinition();
    }

    @Override
    public synchronized StorageStatus getStorageStatus(String streamName) throws StoreException {
        if (isClosed) {
            throw new StoreClosedException("the store is already closed");
        }
        // check the stream existence for consistency. all the streams in metadata store
        // should be already opened
        MessageStreamLog messageStreamLog = getOrOpenMessageStreamLog(streamName);
        return new StorageStatus()
                .withOldestSequenceNumber(messageStreamLog.getOldestSeqNum())
                .withNewestSequenceNumber(messageStreamLog.getNewestSequenceNumber())
                .withTotalBytes(messageStreamLog.getCurrentTotalBytes());
    }

    @Override
    public synchronized MessageInputStreamHandle openMessageInputStream(String name) throws StoreException {
        if (isClosed) {
            throw new StoreClosedException("the store is already closed");
        }

        MessageStreamLog msgLog = getOrOpenMessageStreamLog(name);
        // Every handle for a name wraps the same shared log instance from the map.
        return new MessageInputStreamHandleLogImpl(msgLog);
    }

    @Override
    public synchronized MessageOutputStreamHandle openMessageOutputStream(String name) throws StoreException {
        if (isClosed) {
            throw new StoreClosedException("the store is already closed");
        }

        return new MessageOutputStreamHandleLogImpl(getOrOpenMessageStreamLog(name));
    }

    @Override

    public Set<String> listMessageStreamNames() {
        // Comes from metadata, so it includes streams that have not been opened yet.
        return msgStreamDefDao.listAllKeys();
    }

    /**
     * The get-then-put here is not atomic; every caller is synchronized or the constructor, which
     * keeps two logs from being opened for one name.
     */
    private MessageStreamLog getOrOpenMessageStreamLog(String name) throws StoreException {
        MessageStreamLog log = logs.get(name);

        if (log != null) {
            return log;
        }

        log = openMessageStreamLog(name);
        logs.put(name, log);
        return log;
    }

    /**
     * No defaults are applied here because stored definitions already went through
     * applyDefaultsAndBuildConfig when they were created or updated.
     */
    private MessageStreamLog openMessageStreamLog(String name) throws StoreException {
        // we get the stream def from metadata store of the given stream name, and
        // open the stream with the config in it.
        Optional<MessageStreamDefinitionDaoV1> def = msgStreamDefDao.get(name);
        if (!def.isPresent()) {
            throw new StreamDoesNotExistException("the message stream doesn't exist: " + name);
        }

        Duration ttl = null;
        if (def.get().getTimeToLiveMillis() != null) {
            ttl = Duration.ofMillis(def.get().getTimeToLiveMillis());
        }

        MessageStreamLogConfig messageStreamLogConfig =
                MessageStreamLogConfig.builder()
                        .name(def.get().getName())
                        .rootDir(config.getRootDir())
                        .maxStreamBytes(def.get().getMaxSize())
                        .strategyOnFull(def.get().getStrategyOnFull())
                        .maxSegmentBytes(def.get().getSegmentSize())
                        .ttl(ttl)
                        .persistence(def.get().getPersistence())
                        .flushOnWrite(def.get().getFlushOnWrite())
                        .maxMessageSizeBytes(ExportManager
                                .getMaxMessageSizeBytes(def.get().getExportDefinition().getExportDefinition())
                                .orElse(Math.toIntExact(def.get().getSegmentSize())))
                        .enableLostAndFoundFiles(config.isEnableLostAndFoundFiles())
                        .build();
        MessageStreamLog log = MessageStreamLog.openOrCreate(messageStreamLogConfig, deletionTaskManager,
                telemetryManager);
        // Opening a stream lazily also feeds its TTL to the scheduler, as create and update do.
        scheduledTaskManager.updateInterval(log.getConfig().getTtl());
        return log;
    }

    @Override
    public synchronized void close() {
        if (isClosed) {
            LOGGER.debug("the store is already closed");
            return;
        }

        isClosed = true;

        // Removing while iterating the key set is allowed by ConcurrentHashMap, whose iterators
        // are weakly consistent.
        for (String key : logs.keySet()) {
            MessageStreamLog log = logs.remove(key);
            log.close();
        }

        // The task managers are shut down only after every log has been closed.
        deletionTaskManager.shutdown();
        scheduledTaskManager.shutdown();
    }

    /**
     * Package-private and returns the live map itself, so changes made through it affect the
     * store.
     */
    Map<String, MessageStreamLog> getLogs() {
        return logs;
    }
}
