package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.common.TelemetryMetric;
import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.model.StatusConfig;
import com.amazonaws.greengrass.streammanager.model.StatusLevel;
import com.amazonaws.greengrass.streammanager.model.StatusMessage;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.ExportStatus;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTSiteWiseConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.greengrass.streammanager.model.export.S3ExportTaskExecutorConfig;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportStreamNotExistsException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UnknownExportConfigTypeException;
import com.amazonaws.iot.greengrass.streammanager.export.destination.DestinationContext;
import com.amazonaws.iot.greengrass.streammanager.export.destination.HTTPDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.IOTAnalyticsDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.IoTSiteWiseDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.KinesisDestination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.S3TaskDestination;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadStatus;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskFailureResult;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskSuccessResult;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListener;
import com.amazonaws.iot.greengrass.streammanager.server.DeleteMessagesListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.MessageOutputStreamHandle;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportManager implements DeleteMessagesListener {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DELETE_MESSAGES_DUE_TO_EXPORT_DELETION =
            " because the export definition was deleted";

    private final MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao;
    private final MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao;
    private final Store store;
    private final ExportStreamFactory exportStreamFactory;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener;
    private final ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> exportStreamMap;
    private final DeleteMessagesListenerRegistry deleteMessagesListenerRegistry;
    private final ConcurrentHashMap<ExportStreamIdentifierV1, DeleteMessagesEventData> deleteMessagesEventMap;
    private final TelemetryManager telemetryManager;

    /**
     * Export manager which reads export configs from metadata DB.
     *
     * @param exportDefinitionDao      Map which contains the export configs to apply for each stream
     * @param exportStatesDao          Map which contains the current state of each export stream
     * @param exportStreamFactory      Creates the export streams for each export config
     * @param appendEventListenerRegistry {@link AppendEventListenerRegistry} for listening to append events on
     *                                 a message stream
     * @param singleTokenBlockingQueueAppendListener
     *                                 A single token blocking queue based {@link AppendEventListener}
     * @param messageStreamDefinitionDao
     *                                 DAO to store MessageStreamDefinition
     * @param deleteMessagesListenerRegistry
     *                                 {@link DeleteMessagesListenerRegistry} for listening to delete messages
     *                                 events on a message stream
     */
    public ExportManager(MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao,
                         MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao,
                         ExportStreamFactory exportStreamFactory,
                         AppendEventListenerRegistry appendEventListenerRegistry,
                         SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                         MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefinitionDao,
                         DeleteMessagesListenerRegistry deleteMessagesListenerRegistry,
                         Store store, TelemetryManager telemetryManager) {
        // Remove all persistedExportStates for the export stream with persistence set to memory
        List<String> memoryStreams = messageStreamDefinitionDao.listAllObjects().stream()
                .filter((streamDefinition) -> Persistence.Memory.equals(streamDefinition.getPersistence()))
                .map((streamDefinition) -> streamDefinition.getName())
                .collect(Collectors.toList());
        exportStatesDao.listAllKeys().stream().filter((key) -> memoryStreams.contains(key.getStreamName()))
                .forEach(exportStatesDao::delete);
        this.store = store;
        this.exportDefinitionDao = exportDefinitionDao;
        this.exportStatesDao = exportStatesDao;
        this.exportStreamFactory = exportStreamFactory;
        this.singleTokenBlockingQueueAppendListener = singleTokenBlockingQueueAppendListener;
        // Load existing export streams, skipping those with an unknown config type
        this.exportStreamMap = loadExportStreams(exportDefinitionDao.getEntrySet());
        // Listeners are registered for every stream that has a definition, including streams whose
        // export streams were skipped for an unknown config type.
        this.appendEventListenerRegistry = populateAppendListenerRegistry(appendEventListenerRegistry,
                exportDefinitionDao.listAllKeys());
        this.deleteMessagesListenerRegistry = populateDeleteMessagesListenerRegistry(deleteMessagesListenerRegistry,
                exportDefinitionDao.listAllKeys());
        this.deleteMessagesEventMap = new ConcurrentHashMap<>();
        this.telemetryManager = telemetryManager;
    }

    /**
     * Add exports for a given message stream.
     *
     * @param streamName The stream to configure the exports on
     * @param def        The desired configuration on exported streams
     * @throws ExportException If the export streams cannot be created
     */
    public void addExports(@NonNull String streamName, @NonNull ExportDefinition def) throws ExportException {
        // The definition is persisted before the export streams are built. If creation throws, the
        // stored definition stays and is loaded again at the next startup.
        ExportDefinitionDaoV1 daoDef = new ExportDefinitionDaoV1(def);
        exportDefinitionDao.put(streamName, daoDef);
        // Passing false means persisted states are ignored, so a newly added export starts fresh.
        addExports(streamName, createExportStreams(streamName, daoDef, false));
    }

    private void addExports(String streamName, Map<ExportStreamIdentifierV1, ExportStream> exportStreams) {
        // Register the listeners if any of the export streams belong to the given stream.
        if (exportStreams.keySet().stream()
                .anyMatch(exportStreamId -> streamName.equals(exportStreamId.getStreamName()))) {
            appendEventListenerRegistry.registerListener(streamName, this.singleTokenBlockingQueueAppendListener);
            deleteMessagesListenerRegistry.registerListener(streamName, this);
        }
        exportStreamMap.putAll(exportStreams);
    }

    /**
     * Delete a message stream's exports.
     *
     * @param streamName The stream in which to delete exports for
     */
    public void deleteAllExports(String streamName) {
        Optional<ExportDefinitionDaoV1> definition = exportDefinitionDao.get(streamName);
        if (!definition.isPresent()) {
            LOGGER.warn("The message stream {} doesn't have any export definition.", streamName);
            return;
        }
        // Identifiers are computed from the stored definition before it is deleted, because they
        // cannot be derived afterwards.
        List<ExportStreamIdentifierV1> identifiers = generateExportStreamIdentifier(streamName, definition.get());
        exportDefinitionDao.delete(streamName);
        deleteExports(streamName, identifiers);
    }

    private void deleteExports(String streamName, List<ExportStreamIdentifierV1> identifiers) {
        // The stream objects are captured before removal so that their destinations can still
        // receive the delete event queued below.
        List<ExportStream> exportStreams = identifiers.stream().map(exportStreamMap::get).collect(Collectors.toList());
        // Delete the persisted states of these export streams first
        identifiers.forEach(exportStatesDao::delete);
        // Then remove the export streams from memory
        exportStreamMap.keySet().removeAll(identifiers);
        // Remove the listeners if there won't be any export streams configured on the given stream
        if (exportStreamMap.keySet().stream()
                .noneMatch(exportStreamId -> streamName.equals(exportStreamId.getStreamName()))) {
            appendEventListenerRegistry.deregisterListener(streamName, this.singleTokenBlockingQueueAppendListener);
            deleteMessagesListenerRegistry.deregisterListener(streamName, this);
        }

        // Queue a delete event with no oldest sequence number so the destinations of the removed
        // export streams can release their resources.
        addDeleteEventForStream(null, exportStreams, DELETE_MESSAGES_DUE_TO_EXPORT_DELETION);
    }

    /**
     * Update the exports on a message stream.
     *
     * @param streamName        The stream in which to update exports for
     * @param def               The export configuration
     * @throws UnknownExportConfigTypeException When an export stream was constructed with an unknown config
     */
    public void updateExports(String streamName, @NonNull ExportDefinition def)
            throws UnknownExportConfigTypeException {
        ExportDefinitionDaoV1 daoDef = new ExportDefinitionDaoV1(def);
        exportDefinitionDao.put(streamName, daoDef);
        // Passing true keeps persisted progress for identifiers that survive the update, and the
        // rebuilt streams replace the old objects in the map.
        HashMap<ExportStreamIdentifierV1, ExportStream> updatedStreams =
                new HashMap<>(createExportStreams(streamName, daoDef, true));
        // This list must be computed before addExports merges the new streams. Otherwise every
        // identifier would be found in the map and none would be selected for removal.
        List<ExportStreamIdentifierV1> exportsToRemove =
                exportStreamMap.keySet().stream()
                        .filter(exportId -> exportId.getStreamName().equals(streamName)
                                && !updatedStreams.containsKey(exportId))
                        .collect(Collectors.toList());
        // Adding before deleting keeps the listeners registered, because deleteExports deregisters
        // only when no export stream is left for this message stream.
        addExports(streamName, updatedStreams);
        deleteExports(streamName, exportsToRemove);
    }

    /**
     * Check if an export definition already exists for a message stream.
     *
     * @param streamName The name of the message stream
     * @return True if an export definition already exists
     */
    public boolean exportDefinitionExists(String streamName) {
        return exportDefinitionDao.get(streamName).isPresent();
    }

    /**
     * List all export streams in the manager.
     *
     * @return A copy of the list of the export streams
     */
    public List<ExportStream> getExportStreams() {
        return new ArrayList<>(exportStreamMap.values());
    }

    /**
     * Lists message stream exports for a stream.
     *
     * @param streamName The name of the message stream
     * @return list of exports for the given message stream
     */
    public List<ExportStream> listExportStreams(String streamName) {
        Optional<ExportDefinitionDaoV1> definition = exportDefinitionDao.get(streamName);
        if (definition.isPresent()) {
            List<ExportStreamIdentifierV1> identifiers = generateExportStreamIdentifier(streamName, definition.get());
            // The result follows the order of the definition's config lists and holds one entry
            // per configured identifier.
            return identifiers.stream().map(exportStreamMap::get).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Gets export status for a stream.
     *
     * @param streamName The name of the message stream
     * @return list of export status for the given message stream
     */
    public List<ExportStatus> getExportStatus(String streamName) {
        Optional<ExportDefinitionDaoV1> definition = exportDefinitionDao.get(streamName);
        if (definition.isPresent()) {
            List<ExportStreamIdentifierV1> identifiers = generateExportStreamIdentifier(streamName, definition.get());
            return identifiers.stream()
                    .map(exportStreamMap::get)
                    .map(exportStream -> new ExportStatus(
                            exportStream.getIdentifier().getExportIdentifier(),
                            exportStream.getStates().getLastExportedSequenceNumber(),
                            exportStream.getStates().getLastExportTime().toEpochMilli(),
                            exportStream.getStates().getExceptionMessage(),
                            exportStream.getStates().getTotalExportedBytes(),
                            exportStream.getStates().getTotalExportedMessages()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Set the upload status of an export stream to in progress.
     *
     * @param identifier The identifier of the export stream
     * @throws ExportStreamNotExistsException Exception to be thrown if the stream does not exist
     */
    public synchronized void setToInProgress(ExportStreamIdentifierV1 identifier) throws ExportStreamNotExistsException {
        ExportStream stream = exportStreamMap.get(identifier);
        if (stream == null) {
            throw new ExportStreamNotExistsException(
                    String.format("Cannot update upload status to in progress "
                            + "because the export stream %s doesn't exist", identifier.toString()));
        }
        LastExportState states = stream.getStates();
        states.setUploadStatus(UploadStatus.IN_PROGRESS);
    }

    /**
     * Update the last exported state and total uploaded bytes to a message stream.
     *
     * @param successResult The success result on a message stream
     * @throws ExportStreamNotExistsException Exception to be thrown if the stream does not exist
     */
    public synchronized void updateUploadTaskSuccessResult(UploadTaskSuccessResult successResult)
            throws ExportStreamNotExistsException {

        ExportStreamIdentifierV1 identifier = successResult.getIdentifier();
        ExportStream stream = exportStreamMap.get(identifier);

        if (stream == null) {
            throw new ExportStreamNotExistsException(
                    String.format("Cannot update the upload task result because the export stream %s doesn't exist",
                            identifier.toString()));
        }

        long newBytesExported = successResult.getBytesExported();
        long totalBytesExported = newBytesExported;
        long newMessagesExported = successResult.getMessagesExported();
        long totalMessagesExported = newMessagesExported;
        // These defaults from the in-memory state apply only when nothing is persisted for this
        // export stream. In that case the byte and message totals start from this upload's counts
        // alone.
        long lastSkippedSequenceNumber = stream.getStates().getLastSkippedSequenceNumber();
        long lastExportedSequenceNumber = stream.getStates().getLastExportedSequenceNumber();


        // Totals are accumulated from the persisted record, not from the in-memory state. A
        // persisted record therefore always wins as the base for the counters and sequence
        // numbers.
        Optional<PersistedSuccessExportStatesV1> persistedExportStates = exportStatesDao.get(identifier);

        if (persistedExportStates.isPresent()) {
            long bytesAlreadyExported = persistedExportStates.get().getTotalExportedBytes();
            totalBytesExported = safeIncrementLong(bytesAlreadyExported, newBytesExported);

            long messagesAlreadyExported = persistedExportStates.get().getTotalExportedMessages();
            totalMessagesExported = safeIncrementLong(messagesAlreadyExported, newMessagesExported);

            lastSkippedSequenceNumber = persistedExportStates.get().getLastSkippedSequenceNumber();
            lastExportedSequenceNumber = persistedExportStates.get().getLastExportedSequenceNumber();
        }

        // A null in the result means "unchanged", so the value taken from the persisted or
        // in-memory state is kept.
        if (successResult.getLastSkippedSequenceNumber() != null) {
            lastSkippedSequenceNumber = successResult.getLastSkippedSequenceNumber();
        }

        if (successResult.getLastExportedSequenceNumber() != null) {
            lastExportedSequenceNumber = successResult.getLastExportedSequenceNumber();
        }

        // The exception and failure time are cleared to null, so a success wipes any earlier
        // failure details from the in-memory state.
        LastExportState exportStates = new LastExportState(successResult.getUploadStatus(),
                lastExportedSequenceNumber,
                lastSkippedSequenceNumber, totalBytesExported,
                totalMessagesExported,
                successResult.getLastUploadTime(), null,
                null, successResult.getDestinationExportState());
        stream.setStates(exportStates);

        updatePersistedState(identifier, exportStates);
        // This reports only the bytes from this upload, not the accumulated total, because the
        // telemetry is aggregated as a SUM.
        scheduleTelemetryEventForUploadedBytes(newBytesExported, stream);
    }

    private static long safeIncrementLong(long currentVal, long increment) {
        long newVal;
        // When the sum would pass Long.MAX_VALUE the total restarts from the excess instead of
        // going negative. For example, current = Long.MAX_VALUE - 5 and increment = 8 gives 3.
        if ((Long.MAX_VALUE - currentVal) < increment) {
            newVal = increment - (Long.MAX_VALUE - currentVal);
        } else {
            newVal = currentVal + increment;
        }
        return newVal;
    }

    /**
     * Update the upload task failure result to a message stream.
     *
     * @param failureResult The failure result on a message stream
     * @throws ExportStreamNotExistsException Exception to be thrown if the stream does not exist
     */
    public synchronized void updateUploadTaskFailureResult(UploadTaskFailureResult failureResult)
            throws ExportStreamNotExistsException {

        ExportStreamIdentifierV1 identifier = failureResult.getIdentifier();
        ExportStream stream = exportStreamMap.get(identifier);

        if (stream == null) {
            throw new ExportStreamNotExistsException(
                    String.format("Cannot update the upload task result because the export stream %s doesn't exist",
                            identifier.toString()));
        }

        // Unlike a success, a failure mutates the existing state in place. The sequence numbers
        // and totals stay as they are, and only the status, error, failure time, destination state
        // and an optional skipped sequence number change.
        LastExportState exportStates = stream.getStates();
        exportStates.setUploadStatus(failureResult.getUploadStatus());
        exportStates.setThrowable(failureResult.getThrowable());
        exportStates.setLastFailedUploadTime(failureResult.getLastFailedUploadTime());
        exportStates.setDestinationExportState(failureResult.getDestinationExportState());
        if (failureResult.getLastSkippedSequenceNumber() != null) {
            exportStates.setLastSkippedSequenceNumber(failureResult.getLastSkippedSequenceNumber());
        }

        // The persisted record keeps only success-related fields and the destination state. The
        // throwable and failure time set above live only in memory.
        updatePersistedState(identifier, exportStates);
    }

    private void updatePersistedState(ExportStreamIdentifierV1 identifier, LastExportState exportStates) {
        PersistedSuccessExportStatesV1 newStates =
                new PersistedSuccessExportStatesV1(exportStates.getLastExportedSequenceNumber(),
                        exportStates.getTotalExportedBytes(),
                        exportStates.getTotalExportedMessages(),
                        exportStates.getLastExportTime(), exportStates.getLastSkippedSequenceNumber(),
                        exportStates.getDestinationExportState());
        exportStatesDao.put(identifier, newStates);
    }

    /**
     * Validate the user config and state for all destinations to see if we can continue exporting.
     *
     * @param def  {@link ExportDefinition} defining all the destinations the user wants to export to
     * @param newestSeqNum The newest sequence number in the stream
     * @param store {@link Store} from which to retrieve other message stream definitions
     * @throws BadRequestException If validation fails when given certain configs
     */
    public static void validateDefs(ExportDefinition def, long newestSeqNum, final Store store)
            throws BadRequestException {
        // Identifiers must be unique across all destination types within one definition, not only
        // within each type.
        HashSet<String> exportStreamIdentifiers = new HashSet<>();
        String badRequestExceptionText = "Request cannot have two export streams with the same identifier.";

        if (def.getHttp() != null && !def.getHttp().isEmpty()) {
            for (HTTPConfig config : def.getHttp()) {
                if (exportStreamIdentifiers.contains(config.getIdentifier())) {
                    throw new BadRequestException(badRequestExceptionText);
                }
                exportStreamIdentifiers.add(config.getIdentifier());
            }
        }

        if (def.getIotAnalytics() != null && !def.getIotAnalytics().isEmpty()) {
            for (IoTAnalyticsConfig config : def.getIotAnalytics()) {
                if (exportStreamIdentifiers.contains(config.getIdentifier())) {
                    throw new BadRequestException(badRequestExceptionText);
                }
                exportStreamIdentifiers.add(config.getIdentifier());
            }
        }

        if (def.getKinesis() != null && !def.getKinesis().isEmpty()) {
            for (KinesisConfig config : def.getKinesis()) {
                if (exportStreamIdentifiers.contains(config.getIdentifier())) {
                    throw new BadRequestException(badRequestExceptionText);
                }
                exportStreamIdentifiers.add(config.getIdentifier());
            }
        }

        if (def.getIotSitewise() != null && !def.getIotSitewise().isEmpty()) {
            for (IoTSiteWiseConfig config : def.getIotSitewise()) {
                if (exportStreamIdentifiers.contains(config.getIdentifier())) {
                    throw new BadRequestException(badRequestExceptionText);
                }
                exportStreamIdentifiers.add(config.getIdentifier());
            }
        }

        if (def.getS3TaskExecutor() != null && !def.getS3TaskExecutor().isEmpty()) {
            for (S3ExportTaskExecutorConfig config : def.getS3TaskExecutor()) {
                if (exportStreamIdentifiers.contains(config.getIdentifier())) {
                    throw new BadRequestException(badRequestExceptionText);
                }
                // A status stream named in an S3 config must already exist in the store. An empty
                // or null name skips this check.
                StatusConfig statusConfig = config.getStatusConfig();
                if (statusConfig != null && !Strings.isNullOrEmpty(statusConfig.getStatusStreamName())) {
                    try {
                        store.getMessageStreamDefinition(statusConfig.getStatusStreamName());
                    } catch (StoreException e) {
                        throw new BadRequestException(
                                String.format("No export stream found with name %s for logging export statuses",
                                        statusConfig.getStatusStreamName()));
                    }
                }

                // The identifier is added only after the status stream check passes, so a missing
                // status stream is reported before any later duplicate.
                exportStreamIdentifiers.add(config.getIdentifier());
            }
        }

        // Per-destination checks run only after the duplicate check passes. Unlike the others, S3
        // validation does not receive newestSeqNum.
        HTTPDestination.validateConfigs(def.getHttp(), newestSeqNum);
        IOTAnalyticsDestination.validateConfigs(def.getIotAnalytics(), newestSeqNum);
        KinesisDestination.validateConfigs(def.getKinesis(), newestSeqNum);
        IoTSiteWiseDestination.validateConfigs(def.getIotSitewise(), newestSeqNum);
        S3TaskDestination.validateConfigs(def.getS3TaskExecutor());
    }

    /**
     * Checks if the request's start sequence number is valid.
     *
     * @param desiredStartSeqNum The desired message sequence number to start exporting from
     * @param newestSeqNum The latest sequence number on the stream
     * @throws BadRequestException If there are any client side errors
     */
    public static void validateExportStartSeqNum(@Nullable Long desiredStartSeqNum, long newestSeqNum)
            throws BadRequestException {
        if (desiredStartSeqNum == null) {
            return;
        }

        // A newest sequence number of -1 means the stream is empty. In that case only a start of 0
        // or lower is accepted.
        if (newestSeqNum == -1) {
            if (desiredStartSeqNum > 0) {
                throw new BadRequestException("Export start sequence number too large. Stream is empty");
            }
        } else if (desiredStartSeqNum > newestSeqNum) {
                throw new BadRequestException("Export start sequence number cannot be greater"
                        + " than the latest sequence number in the stream");
        }
    }

    /**
     * Iterates over the destinations and returns the minimum Max Message Size Bytes defined by the destinations, if a
     * maximum size is defined. Otherwise, Optional.empty() is returned.
     *
     * @param def the ExportDefinition
     * @return Optional<Integer> with the maximum Message Size Bytes enforced by the Destinations, Optional.empty()
     * otherwise
     */
    public static Optional<Integer> getMaxMessageSizeBytes(ExportDefinition def) {
        if (def != null) {
            // Integer.MAX_VALUE is used as a sentinel for "no limit". For example, IoT Analytics
            // plus Kinesis gives min(131072, 1048576) = 131072, and HTTP alone gives empty.
            int minMessageSizeBytes = Integer.MAX_VALUE;
            if (def.getIotAnalytics() != null && !def.getIotAnalytics().isEmpty()) {
                // 128 KiB limit for IoT Analytics
                minMessageSizeBytes = Math.min(minMessageSizeBytes,
                        IOTAnalyticsDestination.MAX_PAYLOAD_SIZE_PER_MESSAGE);
            }
            if (def.getKinesis() != null && !def.getKinesis().isEmpty()) {
                // 1 MiB limit for Kinesis
                minMessageSizeBytes = Math.min(minMessageSizeBytes, KinesisDestination.MAX_PAYLOAD_SIZE_PER_MESSAGE);
            }

            if (minMessageSizeBytes == Integer.MAX_VALUE) {
                return Optional.empty();
            }
            return Optional.of(minMessageSizeBytes);
        }
        return Optional.empty();
    }

    private ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> loadExportStreams(
            Set<Map.Entry<String, ExportDefinitionDaoV1>> streamToDefinitionsMap) {
        ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> exportStreams = new ConcurrentHashMap<>();

        // A definition with an unknown config type is skipped as a whole, so none of its export
        // streams are loaded, including the ones of known types.
        for (Map.Entry<String, ExportDefinitionDaoV1> entry : streamToDefinitionsMap) {
            try {
                exportStreams.putAll(createExportStreams(entry.getKey(), entry.getValue(), true));
            } catch (UnknownExportConfigTypeException e) {
                LOGGER.error("Skip the stream due to unknown export config type", e);
            }
        }
        return exportStreams;
    }

    private AppendEventListenerRegistry populateAppendListenerRegistry(AppendEventListenerRegistry
                                                                              appendEventListenerRegistry,
                                                                       Set<String> messageStreams) {
        messageStreams.forEach((s) -> appendEventListenerRegistry.registerListener(s,
                singleTokenBlockingQueueAppendListener));
        return appendEventListenerRegistry;
    }

    private DeleteMessagesListenerRegistry populateDeleteMessagesListenerRegistry(DeleteMessagesListenerRegistry
                                                                              deleteMessagesListenerRegistry,
                                                                       Set<String> messageStreams) {
        messageStreams.forEach((s) -> deleteMessagesListenerRegistry.registerListener(s,
                this));
        return deleteMessagesListenerRegistry;
    }

    /**
     * When loadPersistedState is false, this method never reads the DAO and returns empty.
     */
    private Optional<PersistedSuccessExportStatesV1> getPersistedExportStates(boolean loadPersistedState,
                                                                              String identifierString,
                                                                              String streamName) {
        Optional<PersistedSuccessExportStatesV1> persistedExportStates = Optional.empty();
        if (loadPersistedState) {
            ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, identifierString);
            persistedExportStates = exportStatesDao.get(identifier);
        }
        return persistedExportStates;
    }

    private Map<ExportStreamIdentifierV1, ExportStream> createExportStreams(String streamName,
                                                                            ExportDefinitionDaoV1 def,
                                                                            boolean loadPersistedState)
            throws UnknownExportConfigTypeException {
        // Identifiers are keys, so a repeated identifier within one definition keeps only the last
        // stream built for it.
        HashMap<ExportStreamIdentifierV1, ExportStream> exportStreams = new HashMap<>();

        if (def.getIotAnalytics() != null) {
            for (IoTAnalyticsConfig config : def.getIotAnalytics()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = getPersistedExportStates(loadPersistedState, config.getIdentifier(), streamName);
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates,
                        this::handleExportStatusMessage);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getKinesis() != null) {
            for (KinesisConfig config : def.getKinesis()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = getPersistedExportStates(loadPersistedState, config.getIdentifier(), streamName);
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates,
                        this::handleExportStatusMessage);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getHttp() != null) {
            for (HTTPConfig config : def.getHttp()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = getPersistedExportStates(loadPersistedState, config.getIdentifier(), streamName);
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates,
                        this::handleExportStatusMessage);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getIotSitewise() != null) {
            for (IoTSiteWiseConfig config : def.getIotSitewise()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = getPersistedExportStates(loadPersistedState, config.getIdentifier(), streamName);
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates,
                        this::handleExportStatusMessage);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getS3TasksExecutor() != null) {
            for (S3ExportTaskExecutorConfig config : def.getS3TasksExecutor()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = getPersistedExportStates(loadPersistedState, config.getIdentifier(), streamName);
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates,
                        this::handleExportStatusMessage);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        return exportStreams;
    }

    List<ExportStreamIdentifierV1> generateExportStreamIdentifier(String streamName, ExportDefinitionDaoV1 def) {
        List<ExportStreamIdentifierV1> identifiers = new ArrayList<>();

        if (def.getIotAnalytics() != null) {
            for (IoTAnalyticsConfig config : def.getIotAnalytics()) {
                identifiers.add(new ExportStreamIdentifierV1(streamName, config.getIdentifier()));
            }
        }

        if (def.getKinesis() != null) {
            for (KinesisConfig config : def.getKinesis()) {
                identifiers.add(new ExportStreamIdentifierV1(streamName, config.getIdentifier()));
            }
        }

        if (def.getHttp() != null) {
            for (HTTPConfig config : def.getHttp()) {
                identifiers.add(new ExportStreamIdentifierV1(streamName, config.getIdentifier()));
            }
        }

        if (def.getIotSitewise() != null) {
            for (IoTSiteWiseConfig config : def.getIotSitewise()) {
                identifiers.add(new ExportStreamIdentifierV1(streamName, config.getIdentifier()));
            }
        }

        if (def.getS3TasksExecutor() != null) {
            for (S3ExportTaskExecutorConfig config : def.getS3TasksExecutor()) {
                identifiers.add(new ExportStreamIdentifierV1(streamName, config.getIdentifier()));
            }
        }

        return identifiers;
    }

    /**
     * Write status messages to the export status stream if its status level is above the desired threshold.
     *
     * @param statusConfig       status config object
     * @param exportStatusMessage export status message object
     */
    public void handleExportStatusMessage(StatusConfig statusConfig, StatusMessage exportStatusMessage) {
        // Messages without a status context are dropped silently, because the context supplies the
        // stream name used in logging.
        if (exportStatusMessage == null || exportStatusMessage.getStatusContext() == null) {
            return;
        }
        if (statusConfig == null) {
            LOGGER.debug("Not adding status message since there is no status config defined for the stream {}. Message: {}",
                    exportStatusMessage.getStatusContext().getStreamName(), exportStatusMessage);
            return;
        }

        LOGGER.debug("Handling status message {}", exportStatusMessage);

        // Check whether the message's level is within the desired status level
        StatusLevel desiredStatusLevel = statusConfig.getStatusLevel();
        String statusStreamName = statusConfig.getStatusStreamName();
        // A higher level value is treated as less severe. The message is written only when its
        // value does not exceed the configured level's value.
        if (desiredStatusLevel.value() < exportStatusMessage.getStatusLevel().value()) {
            LOGGER.debug("Not adding status message {} since desired status level({}) was below the level of the message",
                    exportStatusMessage, desiredStatusLevel);
            return;
        }

        // Check to make sure status stream name is not null or empty
        if (Strings.isNullOrEmpty(statusStreamName)) {
            LOGGER.debug("Not adding status message {} since status stream with the name {} does not exist.",
                    exportStatusMessage, statusStreamName);
            return;
        }

        byte[] exportStatusPayload = null;
        try {
            exportStatusPayload = SerDesUtil.serializeJson(exportStatusMessage);
        } catch (JsonProcessingException ex) {
            LOGGER.error("Exception occurred when trying to serialize the export status payload.", ex);
        }
        // A serialization failure leaves the payload null and falls through to the debug log, so
        // status writes never throw to the caller.
        if (exportStatusPayload != null && exportStatusPayload.length > 0) {
            try {
                LOGGER.info("Updating export stream status: {}.", statusStreamName);
                MessageOutputStreamHandle handle = store.openMessageOutputStream(statusStreamName);
                handle.write(exportStatusPayload);
            } catch (StoreException | BadRequestException e) {
                LOGGER.error("Unable to open or write to stream {} when writing export status.", statusStreamName, e);
                // Exceptions are logged and not rethrown
            }
        } else {
            LOGGER.debug("Not adding status message {} since unable to serialize payload", exportStatusMessage);
        }
    }

    /**
     * Handle destination updates after a message on our source stream is deleted.
     *
     * @param streamName        name of the stream
     * @param oldestSequenceNumber      oldest Sequence number of message that need to be deleted
     * @param deleteReason      reason for the deletion
     */
    public void handleDeletedMessagesEvent(String streamName, @Nullable Long oldestSequenceNumber, String deleteReason) {

        List<ExportStream> exportStreams = listExportStreams(streamName);
        addDeleteEventForStream(oldestSequenceNumber, exportStreams, deleteReason);
    }

    /**
     * Save data related to the last delete event.
     *
     * @param oldestSequenceNumber Oldest sequence number after the delete operation
     * @param exportStreams      list of export streams related to a stream
     * @param deleteReason     reason for deletion
     */
    private void addDeleteEventForStream(@Nullable Long oldestSequenceNumber, List<ExportStream> exportStreams,
                                         String deleteReason) {
        for (ExportStream exportStream : exportStreams) {
            // Save the most recent delete request so we can handle it later. Only the most recent one is kept.
            DestinationContext destinationContext =
                    new DestinationContext(exportStream.getStates().getDestinationExportState(),
                            exportStream.getOptions().getStatusConfig());

            deleteMessagesEventMap.put(exportStream.getIdentifier(),
                    DeleteMessagesEventData.builder()
                            .deleteReason(deleteReason)
                            .destinationContext(destinationContext)
                            .oldestSequenceNumber(oldestSequenceNumber)
                            .destination(exportStream.getDestination())
                            .build());
        }
    }

    /**
     * Handle all pending delete events.
     */
    public void handlePendingDeleteEvents() {
        // Events are handled in parallel. Because the state updates inside are synchronized, the
        // destinations' onMessagesDeleted calls are the part that runs concurrently.
        deleteMessagesEventMap.entrySet().parallelStream().forEach(entry -> {
            LOGGER.debug("Handling delete event for stream {} with oldest sequence number {} {}",
                    entry.getKey().getStreamName(), entry.getValue().getOldestSequenceNumber(), entry.getValue().getDeleteReason());
            DeleteMessagesEventData data = entry.getValue();
            DestinationContext destinationContext = data.getDestinationContext();
            ExportStream exportStream = exportStreamMap.get(entry.getKey());
            // The export stream may no longer exist if its export was removed.
            if (exportStream != null) {
                destinationContext = new DestinationContext(exportStream.getStates().getDestinationExportState(),
                        exportStream.getOptions().getStatusConfig());
            }
            Optional<OnMessagesDeletedResponse> response = data.getDestination()
                    .onMessagesDeleted(data.getOldestSequenceNumber(), destinationContext, data.getDeleteReason());
            // When an export stream has been removed, its destination still gets the callback, but
            // no state is updated because there is nothing left to update.
            if (response.isPresent() && exportStream != null) {
                try {
                    // update the state with the latest state we got back from destination
                    updateUploadTaskFailureResult(UploadTaskFailureResult.builder()
                            .identifier(response.get().getIdentifier())
                            .uploadStatus(UploadStatus.FAILURE)
                            .destinationExportState(response.get().getDestinationExportState())
                            .lastSkippedSequenceNumber(response.get().getLastSkippedSequenceNumber())
                            .build());
                } catch (ExportStreamNotExistsException e) {
                    LOGGER.error("Unable to update states for delete event for stream {} with oldest sequence number {} {}",
                            entry.getKey().getStreamName(), entry.getValue().getOldestSequenceNumber(),
                            entry.getValue().getDeleteReason(), e);
                }
            }
            // Remove the event from the map after handling it
            deleteMessagesEventMap.remove(entry.getKey(), entry.getValue());
        });
    }

    /**
     * Listen for delete events and generate a delete event to destinations.
     * @param streamName        name of the stream
     * @param oldestSequenceNumber      oldest Sequence number of message that need to be deleted
     * @param deleteReason      reason for the deletion
     */
    @Override
    public void onDelete(String streamName, Long oldestSequenceNumber, String deleteReason) {
        handleDeletedMessagesEvent(streamName, oldestSequenceNumber, deleteReason);
    }

    private void scheduleTelemetryEventForUploadedBytes(long newBytesExported, ExportStream exportStream) {
        // Zero-byte uploads emit no metric, which avoids empty SUM samples.
        if (newBytesExported == 0) {
            LOGGER.debug("Unable to emit Telemetry due to newBytesExported being equal to 0");
            return;
        }

        String metricName = String.format("BytesUploadedTo%s", exportStream.getDestination().getHumanFriendlyName());
        telemetryManager.scheduleTelemetry(new TelemetryMetric(metricName, newBytesExported, "Bytes"),
                TelemetryManager.AggregationType.SUM);
    }
}
