package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.ExportStatus;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.iot.greengrass.streammanager.dao.MetadataDao;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportStreamNotExistsException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UnknownExportConfigTypeException;
import com.amazonaws.iot.greengrass.streammanager.export.destination.HTTPDestination;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadStatus;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskFailureResult;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskSuccessResult;
import com.amazonaws.iot.greengrass.streammanager.server.AppendEventListenerRegistry;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao;
    private final MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao;
    private final ExportStreamFactory exportStreamFactory;
    private final AppendEventListenerRegistry appendEventListenerRegistry;
    private final SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener;
    private final ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> exportStreamMap;

    /**
     * Initialize the ExportManager. The constructor will first delete the persisted export states of the
     * memory-only message streams. Then it will populate the map from export stream identifier to its export stream.
     * @param exportDefinitionDao the persistence layer for export definition
     * @param exportStatesDao the persistence layer that contains last successful upload task state
     * @param exportStreamFactory export stream factory that can be used to create export stream
     * @param appendEventListenerRegistry the append listener registry
     * @param singleTokenBlockingQueueAppendListener the append listener that will be added to the message stream
     * @param messageStreamDefDao the message stream definition dao that contains the persistence of message stream
     *                            configuration.
     */
    public ExportManager(MetadataDao<String, ExportDefinitionDaoV1> exportDefinitionDao,
                         MetadataDao<ExportStreamIdentifierV1, PersistedSuccessExportStatesV1> exportStatesDao,
                         ExportStreamFactory exportStreamFactory,
                         AppendEventListenerRegistry appendEventListenerRegistry,
                         SingleTokenBlockingQueueAppendListener singleTokenBlockingQueueAppendListener,
                         MetadataDao<String, MessageStreamDefinitionDaoV1> messageStreamDefDao) {
        List<String> memoryStreams = messageStreamDefDao.listAllObjects().stream()
                .filter(s -> Persistence.Memory.equals(s.getPersistence()))
                .map(MessageStreamDefinitionDaoV1::getName)
                .collect(Collectors.toList());
        // Export states of memory-only streams are dropped at startup because their messages did
        // not survive the restart, so old sequence numbers and byte totals would no longer match
        // the stream contents.
        exportStatesDao.listAllKeys().stream().filter(x -> memoryStreams.contains(x.getStreamName())).forEach(exportStatesDao::delete);

        this.exportDefinitionDao = exportDefinitionDao;
        this.exportStatesDao = exportStatesDao;
        this.exportStreamFactory = exportStreamFactory;
        this.singleTokenBlockingQueueAppendListener = singleTokenBlockingQueueAppendListener;
        // The export states DAO is assigned before this call, since loading reads persisted states
        // through it for every configured destination.
        this.exportStreamMap = loadExportStreams(exportDefinitionDao.getEntrySet());
        // Every stream that has a persisted export definition gets the shared append listener
        // again, because registrations are held in memory and are gone after a restart.
        this.appendEventListenerRegistry = populateAppendListenerRegistry(appendEventListenerRegistry, exportDefinitionDao.listAllKeys());
    }

    /**
     * Attach an export definition to the existing message stream.
     * @param streamName the name of the stream that the new stream will be attached to
     * @param def the export definition
     * @throws ExportException the exception thrown when creating export stream object
     */
    public void addExportDefinition(@NonNull String streamName, @NonNull ExportDefinition def)
            throws ExportException {
        ExportDefinitionDaoV1 daoDef = new ExportDefinitionDaoV1(def);
        // persist the export definition
        exportDefinitionDao.put(streamName, daoDef);
        appendEventListenerRegistry.registerListener(streamName, singleTokenBlockingQueueAppendListener);
        // New definitions start without persisted state (loadPersistedState is false). If the
        // definition holds an unknown config type, the definition is already stored and the
        // listener is already registered when the exception is thrown.
        exportStreamMap.putAll(createExportStreams(streamName, daoDef, false));
    }

    /**
     * Delete the export definition from the message stream. If the export definition does not exist for the given
     * stream, no-op.
     * @param streamName the name of the stream
     */
    public void deleteExportDefinition(String streamName) {
        Optional<ExportDefinitionDaoV1> definition = exportDefinitionDao.get(streamName);
        if (!definition.isPresent()) {
            LOGGER.warn("The message stream {} doesn't have any export definition.", streamName);
            return;
        }
        // Identifiers are built from the stored definition before it is deleted, because that
        // definition is the only source of which destinations exist.
        List<ExportStreamIdentifierV1> identifiers = generateExportStreamIdentifier(streamName, definition.get());
        exportDefinitionDao.delete(streamName);
        appendEventListenerRegistry.deregisterListener(streamName, singleTokenBlockingQueueAppendListener);
        // Persisted progress is removed per destination, so re-adding a definition with the same
        // identifiers starts from fresh state and no bytes carry over.
        identifiers.forEach(exportStatesDao::delete);
        // Removing through keySet drops the matching entries from the live map, so those export
        // streams are no longer returned by getExportStreams.
        exportStreamMap.keySet().removeAll(identifiers);
    }

    /**
     * Find whether the export definition exists for the given message stream.
     * @param streamName the name of the stream
     * @return true if the export definition exists for the stream, otherwise false.
     */
    public boolean exportDefinitionExists(String streamName) {
        return exportDefinitionDao.get(streamName).isPresent();
    }

    /**
     * Return the lists of export streams that is currently being managed.
     * @return the lists of export streams.
     */
    public List<ExportStream> getExportStreams() {
        // A copy is returned, so callers can iterate it while definitions are added or removed
        // concurrently.
        return new ArrayList<>(exportStreamMap.values());
    }

    /**
     * Get the export status for a given stream name. The user can call this API to check the latest export
     * status per export destination per message stream.
     * @param streamName the name of the stream
     * @return the list of export status, each represents the state per export destination
     */
    public List<ExportStatus> getExportStatus(String streamName) {
        Optional<ExportDefinitionDaoV1> definition = exportDefinitionDao.get(streamName);
        if (definition.isPresent()) {
            List<ExportStreamIdentifierV1> identifiers = generateExportStreamIdentifier(streamName, definition.get());
            // Each identifier is expected to have a map entry. A destination skipped at load time,
            // such as one with an unknown config type, yields null here and fails inside the
            // lambda.
            return identifiers.stream().map(exportStreamMap::get).map(e -> {
                return new ExportStatus(
                        e.getIdentifier().getExportIdentifier(),
                        e.getStates().getLastExportedSequenceNumber(),
                        e.getStates().getLastExportTime().toEpochMilli(),
                        e.getStates().getExceptionMessage());
            }).collect(Collectors.toList());
        }
        // A stream without an export definition reports an empty list instead of throwing.
        return new ArrayList<>();
    }

    /**
     * Set in progress upload status.
     * @param identifier the export stream identifier
     * @throws ExportStreamNotExistsException the exception is thrown if the export stream doesn't exist.
     */
    public synchronized void setToInProgress(ExportStreamIdentifierV1 identifier) throws ExportStreamNotExistsException {
        ExportStream stream = exportStreamMap.get(identifier);
        if (stream == null) {
            throw new ExportStreamNotExistsException(String.format("Cannot update upload status to in progress " +
                    "because the export stream %s doesn't exist", identifier.toString()));
        }
        LastExportState states = stream.getStates();
        states.setUploadStatus(UploadStatus.IN_PROGRESS);
    }

    /**
     * Update the export stream status in memory and persist to disk.
     * @param successResult the result after upload task is successfully completed
     * @throws ExportStreamNotExistsException the exception is thrown if the export stream doesn't exist
     */
    public synchronized void updateUploadTaskSuccessResult(UploadTaskSuccessResult successResult) throws ExportStreamNotExistsException {
        ExportStreamIdentifierV1 identifier = successResult.getIdentifier();
        ExportStream stream = exportStreamMap.get(identifier);
        if (stream == null) {
            throw new ExportStreamNotExistsException(String.format("Cannot update the upload task result because " +
                    "the export stream %s doesn't exist", identifier.toString()));
        }
        // A success replaces the whole state object, which also clears any throwable left by an
        // earlier failure.
        LastExportState exportStates = LastExportState.builder()
                .uploadStatus(successResult.getUploadStatus())
                .lastExportedSequenceNumber(successResult.getLastExportedSequenceNumber())
                .lastExportTime(successResult.getLastUploadTime())
                .build();
        stream.setStates(exportStates);
        long totalBytes = successResult.getBytesExported();
        Optional<PersistedSuccessExportStatesV1> persistedExportStates = exportStatesDao.get(identifier);
        if (persistedExportStates.isPresent()) {
            // The byte count is cumulative across restarts. For example, 500 persisted bytes plus
            // 200 exported in this task stores 700.
            totalBytes += persistedExportStates.get().getTotalExportedBytes();
        }
        PersistedSuccessExportStatesV1 newStates = PersistedSuccessExportStatesV1.builder()
                .totalExportedBytes(totalBytes)
                .lastExportedSequenceNumber(successResult.getLastExportedSequenceNumber())
                .lastExportTime(successResult.getLastUploadTime())
                .build();
        // Only successful uploads are persisted, so after a restart a stream resumes from its last
        // successful sequence number.
        exportStatesDao.put(identifier, newStates);
    }

    /**
     * Update the export stream status due to exception occurred during execution.
     * Note: we don't update the persistence for failed export task.
     * @param failureResult the stream manager exception
     * @throws ExportStreamNotExistsException the exception is thrown if the export stream doesn't exist
     */
    public synchronized void updateUploadTaskFailureResult(UploadTaskFailureResult failureResult) throws ExportStreamNotExistsException {
        ExportStreamIdentifierV1 identifier = failureResult.getIdentifier();
        ExportStream stream = exportStreamMap.get(identifier);
        if (stream == null) {
            throw new ExportStreamNotExistsException(String.format("Cannot update the upload task result because " +
                    "the export stream %s doesn't exist", identifier.toString()));
        }
        // A failure changes the in-memory state in place and keeps the last exported sequence
        // number, so status still shows how far the export got.
        LastExportState exportStates = stream.getStates();
        exportStates.setUploadStatus(failureResult.getUploadStatus());
        exportStates.setThrowable(failureResult.getThrowable());
        exportStates.setLastExportTime(failureResult.getLastUploadTime());
    }
    
    /**
     * Validate the export definitions.
     * @param def the export definition
     * @throws BadRequestException thrown when config is invalid
     */
    public static void validateDefs(ExportDefinition def) throws BadRequestException {
        // Only the HTTP configs are checked here.
        HTTPDestination.validateConfigs(def.getHttp());
    }

    /**
     * Compute the minimum of the maximum message sizes for all the exports.
     * @param def the export definition
     * @return the maximum message size if any is available, otherwise empty.
     */
    public static Optional<Integer> getMaxMessageSizeBytes(ExportDefinition def) {
        // A null definition, or one with no IoT Analytics or Kinesis entries, has no size limit.
        // HTTP exports never restrict the size.
        if (def != null) {
            int minMessageSizeBytes = Integer.MAX_VALUE;
            if (def.getIotAnalytics() != null && !def.getIotAnalytics().isEmpty()) {
                // Limits are combined by minimum, so a stream that exports to both IoT Analytics
                // and Kinesis is capped at 131072 bytes.
                minMessageSizeBytes = Math.min(minMessageSizeBytes, 131072);
            }
            if (def.getKinesis() != null && !def.getKinesis().isEmpty()) {
                minMessageSizeBytes = Math.min(minMessageSizeBytes, 1048576);
            }
            // MAX_VALUE is the marker for "no destination set a limit" and is never returned as a
            // real limit.
            if (minMessageSizeBytes == Integer.MAX_VALUE) {
                return Optional.empty();
            } else {
                return Optional.of(minMessageSizeBytes);
            }
        }
        return Optional.empty();
    }

    /**
     * Initialize the map from export stream identifier to its corresponding export stream.
     * @param streamToDefinitionsMap the map from message stream name to export definitions
     * @return the map from export stream identifier to export stream
     */
    private ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> loadExportStreams(
            Set<Map.Entry<String, ExportDefinitionDaoV1>> streamToDefinitionsMap) {
        ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> exportStreams = new ConcurrentHashMap<>();
        for (Map.Entry<String, ExportDefinitionDaoV1> entry : streamToDefinitionsMap) {
            try {
                // A definition with an unknown config type is skipped as a whole. Entries created
                // before the failure are discarded along with it, because they stay in the
                // per-definition map that is never merged.
                exportStreams.putAll(createExportStreams(entry.getKey(), entry.getValue(), true));
            } catch (UnknownExportConfigTypeException e) {
                // Skip the stream that has unknown configuration.
                LOGGER.error("Skip the stream due to unknown export config type", e);
            }
        }
        return exportStreams;
    }

    /**
     * Populate the append listener registry.
     * @param appendEventListenerRegistry the registry to keep track of append listeners of the message stream
     * @param messageStreams the name of the message streams
     * @return the populated registry.
     */
    private AppendEventListenerRegistry populateAppendListenerRegistry(
            AppendEventListenerRegistry appendEventListenerRegistry, Set<String> messageStreams) {
        messageStreams.forEach(s ->
                appendEventListenerRegistry.registerListener(s, singleTokenBlockingQueueAppendListener));
        return appendEventListenerRegistry;
    }

    /**
     * Create export streams based on the export definition.
     * @param streamName the name of the message stream
     * @param def the export definition
     * @param loadPersistedState true if load persisted state, otherwise false.
     * @return the map from export stream identifier to export stream
     * @throws UnknownExportConfigTypeException the exception thrown when the export config type cannot be matched.
     */
    private ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> createExportStreams(
            String streamName, ExportDefinitionDaoV1 def, boolean loadPersistedState) throws UnknownExportConfigTypeException {
        ConcurrentHashMap<ExportStreamIdentifierV1, ExportStream> exportStreams = new ConcurrentHashMap<>();
        if (def.getIotAnalytics() != null) {
            for (IoTAnalyticsConfig config : def.getIotAnalytics()) {
                // Persisted state is looked up by the same stream name and config identifier pair
                // that the factory puts into the export stream identifier.
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = Optional.empty();
                if (loadPersistedState) {
                    ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
                    persistedExportStates = exportStatesDao.get(identifier);
                }
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates);
                // If two configs share an identifier, the later one replaces the earlier in the
                // map.
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getKinesis() != null) {
            for (KinesisConfig config : def.getKinesis()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = Optional.empty();
                if (loadPersistedState) {
                    ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
                    persistedExportStates = exportStatesDao.get(identifier);
                }
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }

        if (def.getHttp() != null) {
            for (HTTPConfig config : def.getHttp()) {
                Optional<PersistedSuccessExportStatesV1> persistedExportStates = Optional.empty();
                if (loadPersistedState) {
                    ExportStreamIdentifierV1 identifier = new ExportStreamIdentifierV1(streamName, config.getIdentifier());
                    persistedExportStates = exportStatesDao.get(identifier);
                }
                ExportStream exportStream = exportStreamFactory.create(streamName, config, persistedExportStates);
                exportStreams.put(exportStream.getIdentifier(), exportStream);
            }
        }
        return exportStreams;
    }

    /**
     * Generate export stream identifier based on the export definition configured.
     * @param streamName the name of the message stream
     * @param def the export definition
     * @return the list of export stream identifier
     */
    List<ExportStreamIdentifierV1> generateExportStreamIdentifier(String streamName, ExportDefinitionDaoV1 def) {
        // The order here is IoT Analytics, then Kinesis, then HTTP, matching createExportStreams,
        // which makes getExportStatus list destinations in that order.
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
        return identifiers;
    }
}
