package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.greengrass.streammanager.model.EventType;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.S3ExportTaskDefinition;
import com.amazonaws.greengrass.streammanager.model.Status;
import com.amazonaws.greengrass.streammanager.model.StatusConfig;
import com.amazonaws.greengrass.streammanager.model.StatusContext;
import com.amazonaws.greengrass.streammanager.model.StatusLevel;
import com.amazonaws.greengrass.streammanager.model.StatusMessage;
import com.amazonaws.greengrass.streammanager.model.export.S3ExportTaskExecutorConfig;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.RetryableExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.SkipMessageExportException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;
import com.amazonaws.iot.greengrass.streammanager.utils.Asserts;
import com.amazonaws.iot.greengrass.streammanager.utils.ByteConverter;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.CustomizedKeyProvider;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format.ExpressionEvaluationInput;
import com.amazonaws.iot.greengrass.streammanager.utils.customkeys.parse.InvalidCustomKeyException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.BiConsumer;
import org.jetbrains.annotations.NotNull;

public class S3TaskDestination implements Destination {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * S3 accepts at most 10,000 parts in one multipart upload; getBytesToRead enlarges the part
     * size to stay within it.
     */
    private static final int S3_MAX_PART_NUMBER_MULTIPART = 10000;

    private final long sizeThresholdForMultipartUploadBytes;
    private final long s3DestinationMultipartUploadDefaultPartSizeBytes;
    private final AmazonS3 s3Client;

    private static final String ERROR_STRING_PREFIX = "Encountered error while exporting data to AWS S3";
    /**
     * The last %s takes a reason that starts with a space, such as the constants below or the
     * delete reason passed to onMessagesDeleted, so it joins the sentence directly.
     */
    private static final String ABORT_UPLOAD_MESSAGE =
            "The request with sequence number %s for key %s at path %s was aborted%s.";
    private static final String UNABLE_TO_ABORT_UPLOAD_MESSAGE =
            "Unable to abort request with sequence number %s for key %s with upload ID %s at path %s%s.";

    // When adding a prefix to a new reason, please make sure that the reasons are distinct!
    // Otherwise, they are hard to distinguish and triage.
    private static final String DELETE_MESSAGES_AS_FILE_SIZE_CHANGED =
            " because the file size changed after upload to S3 had started";
    private static final String ABORTED_REQUEST_MESSAGE_FOR_DELETED_OR_EXPIRED_MESSAGES =
            " because the messages were either deleted or expired";
    private static final String ABORTED_REQUEST_MESSAGE_FOR_CLOUD_ABORTED_UPLOAD =
            " because the cloud expired the upload";

    private final CustomizedKeyProvider customizedKeyProvider;
    private final BiConsumer<StatusConfig, StatusMessage> exportStatusMessageCallback;
    private ExportStreamIdentifierV1 identifier;

    private final Supplier<Instant> instantSupplier;

    public static final String USER_META_DATA_AWS_GG_PREFIX = "$aws-gg-";
    public static final String USER_META_DATA_AWS_GG_SOURCE = USER_META_DATA_AWS_GG_PREFIX + "source";

    public S3TaskDestination(long sizeThresholdForMultipartUploadBytes,
                             AmazonS3 s3Client,
                             long s3DestinationMultipartUploadDefaultPartSizeBytes,
                             CustomizedKeyProvider customizedKeyProvider,
                             BiConsumer<StatusConfig, StatusMessage> exportStatusMessageCallback,
                             ExportStreamIdentifierV1 identifier) {
        this(sizeThresholdForMultipartUploadBytes,
                s3Client,
                s3DestinationMultipartUploadDefaultPartSizeBytes,
                customizedKeyProvider,
                exportStatusMessageCallback,
                identifier,
                Instant::now);
    }

    // Allows supplying the clock used to resolve customized keys
    public S3TaskDestination(long sizeThresholdForMultipartUploadBytes,
                             AmazonS3 s3Client,
                             long s3DestinationMultipartUploadDefaultPartSizeBytes,
                             CustomizedKeyProvider customizedKeyProvider,
                             BiConsumer<StatusConfig, StatusMessage> exportStatusMessageCallback,
                             ExportStreamIdentifierV1 identifier,
                             Supplier<Instant> instantSupplier) {
        this.sizeThresholdForMultipartUploadBytes = sizeThresholdForMultipartUploadBytes;
        this.s3DestinationMultipartUploadDefaultPartSizeBytes = s3DestinationMultipartUploadDefaultPartSizeBytes;
        this.s3Client = s3Client;
        this.exportStatusMessageCallback = exportStatusMessageCallback;
        this.customizedKeyProvider = customizedKeyProvider;
        // instantSupplier drives only key resolution; status timestamps use Instant.now directly.
        this.instantSupplier = instantSupplier;
        this.identifier = identifier;
    }

    /**
     * Synchronized together with onMessagesDeleted, so an abort never interleaves with a part
     * upload on the same instance.
     */
    @Override
    public synchronized SendMessageResponse sendMessage(List<Message> messages, DestinationContext destinationContext)
            throws ExportDestinationException {
        // The messages list should always contain a single message
        Asserts.assertThis(messages.size() == 1);

        Message message = messages.get(0);
        // parsePayload reports a Failure status and throws for an unparsable or invalid payload,
        // so nothing below runs in that case. It also resolves the key with the current instant,
        // so the key is computed again on every call; the parts of a multipart upload use the
        // definition saved when the upload began.
        S3ExportTaskDefinition definition =
                parsePayload(message.getPayload(), message.getSequenceNumber(), destinationContext);

        Path inputFilePath = null;
        try {
            inputFilePath = getInputFilePath(definition.getInputUrl());
        } catch (MalformedURLException | URISyntaxException e) {
            // Since the input file url is validated while parsing the payload, we should not reach this catch block.
            Asserts.assertThis(false, "Url is validated when we parse the payload");
        }

        long fileSize = getFileSize(inputFilePath);
        // 1. For single puts we are not tracking the in-progress state of export. S3 guarantees that all single put
        // uploads should be either successful or a failure.

        // 2. We want to serialize the requests to the export request. This will help in abort upload logic below.
        // Since data is being uploaded to cloud, we can throttle the requests as well. This should not be big issue.
        if (destinationContext.getDestinationExportState() == null
                && fileSize <= sizeThresholdForMultipartUploadBytes) {
            // Saved state means a multipart upload is already under way. It continues as multipart
            // even if the file is now at or below the threshold, and the size check there catches
            // the change. A file of exactly the threshold size uses a single put.
            return makeSinglePutRequest(definition, inputFilePath, message.getSequenceNumber(), fileSize,
                    destinationContext);
        } else {
            return makeMultipartRequest(definition, inputFilePath, destinationContext, message.getSequenceNumber(),
                    fileSize);
        }
    }

    private Path getInputFilePath(String inputFileUrl) throws MalformedURLException, URISyntaxException {
        URL url = new URL(inputFileUrl);
        return Paths.get(url.toURI());
    }

    @Override
    public void validateRequestPayload(byte[] payload) throws BadRequestException {
        // The key is resolved on this method's own deserialized copy, so the expression is checked
        // without touching the definition used when the message is sent.
        S3ExportTaskDefinition definition = deserializePayload(payload);
        validateTaskDefinition(definition);
    }

    /**
     * all configs are valid if multiple task executors are allowed for the same bucket+region
     * @param configs a List of S3ExportTaskExecutorConfigs that we are validating
     */
    public static void validateConfigs(List<S3ExportTaskExecutorConfig> configs) {
        // There is no restriction on the number of tasks for the same bucket+region
    }

    /**
     * Parse the payload given as a byte array into a {@link S3ExportTaskDefinition}. If the payload cannot be parsed
     * or validated, then this method will also update the export status.
     *
     * @param payload     the payload as a byte array
     * @param sequenceNumber    the sequence number current worker is working on
     * @return the {@link S3ExportTaskDefinition}
     * @throws SkipMessageExportException if unable to parse or validate payload
     */
    private S3ExportTaskDefinition parsePayload(byte[] payload,
                                                Long sequenceNumber,
                                                DestinationContext destinationContext)
            throws SkipMessageExportException {
        S3ExportTaskDefinition definition = null;
        try {
            definition = deserializePayload(payload);
        } catch (BadRequestException e) {
            LOGGER.error("Unable to deserialize payload for the message: " + sequenceNumber);
            // This call always throws, so definition is non-null after this block, as the
            // assertion below records. The status carries no definition because none could be
            // parsed.
            updateStatusAndThrowSkipMessageExportException(e.getMessage(), null, sequenceNumber,
                    e, destinationContext);
        }
        // Any error from here on is both user addressable, and should indicate the definition should be reprocessed
        try {
            Asserts.assertThis(definition != null);
            validateTaskDefinition(definition);
        } catch (BadRequestException e) {
            LOGGER.error("Unable to validate S3 task definition: {}", definition, e);
            updateStatusAndThrowSkipMessageExportException(e.getMessage(), definition, sequenceNumber, e,
                    destinationContext);
        }
        return definition;
    }

    /**
     * Returns empty when there is nothing to do. Whenever the upload is treated as ended, it
     * returns a response carrying the upload's sequence number, whether the upload was aborted,
     * already gone in the cloud, or could not be aborted.
     */
    @SuppressWarnings("PMD.GuardLogStatement")
    @Override
    public synchronized Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                                              DestinationContext destinationContext,
                                                                              String deleteReason) {
        // Cancel the upload if any messages are deleted
        if (destinationContext.getDestinationExportState() == null) {
            // Since we are removing data atomically, this can happen if no data is ever sent successfully.
            // It should not happen for a given upload path
            LOGGER.debug("Not aborting upload since no multipart upload is ongoing.");
            return Optional.empty();
        }

        S3DestinationExportState destinationExportState;
        // With no definition, sequence number or file size at hand, this passes nulls and -1. The
        // -1 is never used because the state is known to be present. If deserialization fails, a
        // Failure status without a definition is emitted and the skip exception lands in the catch
        // below.
        try {
            // This call might fail if there is an unexpected error. We should be able to handle these exceptions.
            destinationExportState = getS3DestinationExportState(destinationContext, null, null, -1L);
        } catch (Exception e) {
            // This can happen in case of a potential bug. We should be able to handle it smoothly.
            LOGGER.error("Unable to abort multipart upload as unable to deserialize export state.",
                    e);
            return Optional.empty();
        }
        // oldestSequenceNumber is the oldest message still stored, so an upload at or after it is
        // left alone. A null oldestSequenceNumber always proceeds.
        if (oldestSequenceNumber != null
                && destinationExportState.getSequenceNumber() >= oldestSequenceNumber) {
            LOGGER.debug("Not aborting upload since sequence number in export state ({}) "
                            + "is greater than the oldest sequence number({}).",
                    destinationExportState.getSequenceNumber(),
                    oldestSequenceNumber);
            return Optional.empty();
        }
        S3ExportTaskDefinition definition = destinationExportState.getTaskDefinition();
        // Note that we want to process a delete request if we do not have a pending multipart request.
        // This check is mostly for correctness and for safety
        Asserts.assertThis(!Strings.isNullOrEmpty(destinationExportState.getInitResponseUploadId())
                        && definition != null,
                "Task definition should not be null if there is an ongoing multipart upload.");
        // An upload ID without a saved definition leaves no bucket or key to abort against, so
        // nothing is done.
        if (!Strings.isNullOrEmpty(destinationExportState.getInitResponseUploadId()) && definition == null) {
            // There is no definition saved in this export state, skipping.
            return Optional.empty();
        }

        try {
            /**
             * For multipart upload export state, we need to delete the s3 upload
             * - Check whether the upload is still active in the cloud before calling abort
             */
            if (!Strings.isNullOrEmpty(destinationExportState.getInitResponseUploadId())
                    && !checkForAnOngoingMultipartUpload(definition, destinationExportState)) {
                // The cloud no longer has the upload, so there is nothing to abort. It is reported
                // Canceled at WARN and treated as finished.
                updateExportStatus(destinationExportState.getTaskDefinition(),
                        destinationExportState.getSequenceNumber(), destinationContext, StatusLevel.WARN,
                        String.format(ABORT_UPLOAD_MESSAGE,
                                destinationExportState.getSequenceNumber(),
                                destinationExportState.getTaskDefinition().getKey(),
                                destinationExportState.getTaskDefinition().getInputUrl(),
                                deleteReason),
                        Status.Canceled);
                return Optional.of(new OnMessagesDeletedResponse(destinationExportState.getSequenceNumber(),
                        null, identifier));
            }
        } catch (ExportDestinationException e) {
            // When the upload's state cannot be determined, it is still reported Canceled, at
            // ERROR, and the same response is returned, so the caller sees the upload as ended
            // either way.
            return handleUnableToAbortOngoingUpload(destinationContext, deleteReason, destinationExportState,
                    definition, e, destinationExportState.getInitResponseUploadId());
        }
        // Reached when listParts shows the upload still active in the cloud.
        return tryAbortUploadAndUpdateStatus(definition, destinationExportState, deleteReason,
                destinationContext, StatusLevel.WARN);
    }

    @NotNull
    private Optional<OnMessagesDeletedResponse> handleUnableToAbortOngoingUpload(DestinationContext destinationContext,
                                                                                 String deleteReason,
                                                                                 S3DestinationExportState destinationExportState,
                                                                                 S3ExportTaskDefinition definition,
                                                                                 Exception e,
                                                                                 String uploadId) {
        // Used when an abort could not be done or confirmed. The upload may still exist in the
        // cloud, and the ERROR status includes its upload ID.
        LOGGER.error("Unable to abort multipart upload for key: {} bucket: {} {}",
                definition.getKey(), definition.getBucket(), deleteReason, e);
        String unableToAbortMessage = String.format(UNABLE_TO_ABORT_UPLOAD_MESSAGE,
                destinationExportState.getSequenceNumber(), definition.getKey(),
                uploadId, definition.getInputUrl(), deleteReason);
        updateExportStatus(definition, destinationExportState.getSequenceNumber(), destinationContext,
                StatusLevel.ERROR, unableToAbortMessage, Status.Canceled);
        return Optional.of(new OnMessagesDeletedResponse(destinationExportState.getSequenceNumber(),
                null, identifier));
    }

    @SuppressWarnings("PMD.GuardLogStatement")
    private Optional<OnMessagesDeletedResponse> tryAbortUploadAndUpdateStatus(S3ExportTaskDefinition definition,
                                                                              @javax.validation.constraints.NotNull S3DestinationExportState destinationExportState,
                                                                              String deleteReason,
                                                                              DestinationContext destinationContext,
                                                                              StatusLevel statusLevel) {
        String message = String.format(ABORT_UPLOAD_MESSAGE,
                destinationExportState.getSequenceNumber(), definition.getKey(),
                definition.getInputUrl(), deleteReason);

        // Any exception is caught below, so this method never throws; failures are reported
        // through handleUnableToAbortOngoingUpload.
        try {
            AbortMultipartUploadRequest abortMultipartUploadRequest =
                    new AbortMultipartUploadRequest(definition.getBucket(),
                            definition.getKey(), destinationExportState.getInitResponseUploadId());

            LOGGER.debug("Initiating abort multipart upload for data at path {} "
                            + "with sequence number {} {}.",
                    definition.getInputUrl(), destinationExportState.getSequenceNumber(), deleteReason);
            s3Client.abortMultipartUpload(abortMultipartUploadRequest);
            LOGGER.debug("Successfully completed aborting multipart upload for data at path {} "
                            + "with sequence number {} {}.",
                    definition.getInputUrl(), destinationExportState.getSequenceNumber(), deleteReason);
            updateExportStatus(definition, destinationExportState.getSequenceNumber(), destinationContext,
                    statusLevel, message, Status.Canceled);
            return Optional.of(new OnMessagesDeletedResponse(destinationExportState.getSequenceNumber(),
                    null, identifier));
        } catch (Exception e) {
            return handleUnableToAbortOngoingUpload(destinationContext, deleteReason, destinationExportState,
                    definition, e, destinationExportState.getInitResponseUploadId());
        }
    }

    /**
     * For task with multi part upload, check if the corresponding upload is still active
     *
     * @param definition the task definition
     * @param destinationExportState the current export state
     * @return return true if the upload still valid
     * @throws ExportDestinationException if the status of the upload cannot be determined
     */
    private boolean checkForAnOngoingMultipartUpload(S3ExportTaskDefinition definition,
                                                     S3DestinationExportState destinationExportState)
            throws ExportDestinationException {
        try {
            ListPartsRequest listPartsRequest = new ListPartsRequest(definition.getBucket(),
                    definition.getKey(),
                    destinationExportState.getInitResponseUploadId());
            s3Client.listParts(listPartsRequest);

            // The upload id is still valid
            return true;
        } catch (AmazonServiceException ex) {
            LOGGER.warn(String.format("Failed to find the status for the upload with ID: %s",
                    destinationExportState.getInitResponseUploadId()), ex);
            // Any 4xx from listParts is taken to mean the upload no longer exists.
            if (ex.getStatusCode() >= 400 && ex.getStatusCode() <= 499) {
                return false;
            }
            // Other service errors are treated as temporary and retryable.
            throw new RetryableExportDestinationException(ERROR_STRING_PREFIX + ": " + ex.getMessage(), ex);
        } catch (SdkClientException ex) {
            LOGGER.warn(String.format("Failed to find the status for the upload with ID: %s",
                    destinationExportState.getInitResponseUploadId()), ex);
            throw new ExportDestinationException(ERROR_STRING_PREFIX + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Overwrites the key in the definition itself with its resolved form, evaluated at the instant
     * from instantSupplier. A definition should be resolved once, since a second call would take
     * the resolved key as the expression.
     */
    private void resolveDefinition(S3ExportTaskDefinition definition) throws InvalidCustomKeyException {
        definition.setKey(customizedKeyProvider.getCompleteCustomizedKey(definition.getKey(),
                ExpressionEvaluationInput.builder().instant(instantSupplier.get()).build()));
    }

    /**
     * @param definition      {@link S3ExportTaskDefinition} to be used for the current request
     * @param inputFilePath   {@link Path} to the input file
     * @param sequenceNumber  sequence number for the request we are sending
     * @param fileSize        the size of the input file
     * @return               A response for the request
     * @throws ExportDestinationException if an unexpected exception is encountered when sending the export request
     */
    private SendMessageResponse makeSinglePutRequest(S3ExportTaskDefinition definition, Path inputFilePath,
                                                     long sequenceNumber, long fileSize,
                                                     DestinationContext destinationContext)
            throws ExportDestinationException {
        SendMessageResponse response = new SendMessageResponse();
        try {
            LOGGER.debug("Initiating single put upload for data at path {} with sequence number {}.",
                    inputFilePath, sequenceNumber);

            PutObjectRequest request = getPutObjectRequestFromDefinition(definition, inputFilePath, fileSize);

            // If we are able to upload data without an exception, it is considered as success
            s3Client.putObject(request);
            response.setMessagesExported(1);
            response.setLastExportedSequenceNumber(sequenceNumber);
            response.setBytesExported(fileSize);

            LOGGER.debug("Completing single put upload for data at path {} with sequence number {}.",
                    inputFilePath, sequenceNumber);

            exportStatusMessageCallback.accept(destinationContext.getStatusConfig(),
                    new StatusMessage()
                            .withStatus(Status.Success)
                            .withEventType(EventType.S3Task)
                            .withStatusLevel(StatusLevel.INFO)
                            .withTimestampEpochMs(Instant.now().toEpochMilli())
                            .withStatusContext(
                                    new StatusContext().withExportIdentifier(identifier.getExportIdentifier())
                                            .withStreamName(identifier.getStreamName())
                                            .withS3ExportTaskDefinition(definition)
                                            .withSequenceNumber(sequenceNumber))
                            .withMessage(""));
        } catch (AmazonServiceException e) {
            // 1. If the data is invalid, then we should not attempt to retry the requests
            // They are user addressable, so we should indicate these messages failed
            handleAmazonServiceException(definition, sequenceNumber, e, destinationContext);
        } catch (FileNotFoundException e) {
            // The file vanished or became unreadable after validation. The message is skipped with
            // a Failure status rather than retried.
            LOGGER.error(ERROR_STRING_PREFIX, e);
            updateStatusAndThrowSkipMessageExportException(ERROR_STRING_PREFIX + ": " + e.getMessage(),
                    definition, sequenceNumber, e, destinationContext);
        }
        return response;
    }

    /**
     * @param definition      {@link S3ExportTaskDefinition} to be used for the current request
     * @param inputFilePath   {@link Path} to the input file
     * @param sequenceNumber  sequence number for the request we are sending
     * @param fileSize        the size of the input file
     * @return               A response for the request
     * @throws ExportDestinationException if an unexpected exception is encountered when sending the export request
     */
    private SendMessageResponse makeMultipartRequest(S3ExportTaskDefinition definition, Path inputFilePath,
                                                     DestinationContext destinationContext, long sequenceNumber,
                                                     long fileSize) throws ExportDestinationException {
        // Each call does one step of the upload: initiate plus the first part, one further part,
        // or completion. Progress between calls lives only in the serialized state set on the
        // response, which later calls read back from destinationContext. A call that throws sets
        // no new state. The checks below run in order: upload expired in the cloud, file size
        // changed, different sequence number. The first that matches skips the message, so when
        // several hold, only the earliest reason is reported.
        SendMessageResponse response = new SendMessageResponse();
        try {
            // A fresh state takes the current file size, so the size check below passes on the
            // first call. Its sequence number and definition are filled in only after initiation,
            // and the sequence check treats -1 as no message recorded yet.
            S3DestinationExportState destinationExportState = getS3DestinationExportState(destinationContext,
                    sequenceNumber,
                    definition,
                    fileSize);
            // While an upload is under way, the definition saved when it began names its bucket and
            // key: the message's own one is parsed again on every call, so its key may resolve at
            // another time, and it may be another message's.
            if (destinationExportState.getTaskDefinition() != null) {
                definition = destinationExportState.getTaskDefinition();
            }

            // If the export state has multi-part information but the cloud expired it,
            // mark the task as canceled and skip it
            if (!Strings.isNullOrEmpty(destinationExportState.getInitResponseUploadId())
                    && destinationExportState.getTaskDefinition() != null
                    && !checkForAnOngoingMultipartUpload(definition, destinationExportState)) {

                // The cloud no longer has the upload, so no abort is sent. Like the two branches
                // below, this exception carries the sequence number stored in the state.
                String message = String.format(ABORT_UPLOAD_MESSAGE,
                        destinationExportState.getSequenceNumber(), definition.getKey(),
                        definition.getInputUrl(), ABORTED_REQUEST_MESSAGE_FOR_CLOUD_ABORTED_UPLOAD);
                updateExportStatus(destinationExportState.getTaskDefinition(),
                        destinationExportState.getSequenceNumber(), destinationContext,
                        StatusLevel.WARN, message, Status.Canceled);
                throw new SkipMessageExportException(message, destinationExportState.getSequenceNumber(), null);
            }

            // If the file size is different, abort the existing task and mark the task as error
            if (destinationExportState.getFileSize() != fileSize) {
                // The file changed after the first part was sent, so the uploaded parts no longer
                // match it. The abort never throws: if it fails, it reports an ERROR status
                // instead, and its return value is not used here.
                tryAbortUploadAndUpdateStatus(definition, destinationExportState,
                        DELETE_MESSAGES_AS_FILE_SIZE_CHANGED, destinationContext,
                        StatusLevel.ERROR);
                String message = String.format(ABORT_UPLOAD_MESSAGE,
                        destinationExportState.getSequenceNumber(),
                        definition.getKey(),
                        definition.getInputUrl(),
                        DELETE_MESSAGES_AS_FILE_SIZE_CHANGED);
                throw new SkipMessageExportException(message, destinationExportState.getSequenceNumber(), null);
            }

            // in case we are receiving a message whose sequence number is different from
            // the starting message of a multi-upload
            // we should abandon the current upload and skip the message
            if (destinationExportState.getSequenceNumber() != -1L
                    && destinationExportState.getTaskDefinition() != null
                    && destinationExportState.getSequenceNumber() != sequenceNumber) {
                // The stored definition, not the one just parsed, names the upload to abort,
                // because the current message may describe a different task. A failed abort is
                // reported by status and does not prevent the skip below.
                tryAbortUploadAndUpdateStatus(destinationExportState.getTaskDefinition(), destinationExportState,
                        ABORTED_REQUEST_MESSAGE_FOR_DELETED_OR_EXPIRED_MESSAGES, destinationContext,
                        StatusLevel.WARN);
                LOGGER.debug("Not exporting data since the sequence number({}) is "
                                + "different from {}({})", "export state sequence number.", sequenceNumber,
                        destinationExportState.getSequenceNumber());

                String message = String.format(ABORT_UPLOAD_MESSAGE,
                        destinationExportState.getSequenceNumber(),
                        definition.getKey(),
                        definition.getInputUrl(),
                        ABORTED_REQUEST_MESSAGE_FOR_DELETED_OR_EXPIRED_MESSAGES);
                throw new SkipMessageExportException(message, destinationExportState.getSequenceNumber(), null);
            }

            // Only the first call for an upload initiates it; later calls find the upload ID in
            // the restored state. The sequence number and definition are recorded only after
            // initiation succeeds, and InProgress is emitted once per upload.
            if (Strings.isNullOrEmpty(destinationExportState.getInitResponseUploadId())) {
                initiateMultipartUpload(definition, inputFilePath, destinationExportState);
                destinationExportState.setSequenceNumber(sequenceNumber);
                destinationExportState.setTaskDefinition(definition);
                exportStatusMessageCallback.accept(destinationContext.getStatusConfig(),
                        new StatusMessage()
                                .withStatus(Status.InProgress)
                                .withEventType(EventType.S3Task)
                                .withStatusLevel(StatusLevel.TRACE)
                                .withTimestampEpochMs(Instant.now().toEpochMilli())
                                .withStatusContext(
                                        new StatusContext().withExportIdentifier(identifier.getExportIdentifier())
                                                .withStreamName(identifier.getStreamName())
                                                .withS3ExportTaskDefinition(definition)
                                                .withSequenceNumber(sequenceNumber))
                                .withMessage(""));
            }

            long bytesToRead = getBytesToRead(destinationExportState, fileSize);
            // Zero bytes left means every part is sent. Only then is the message counted as
            // exported and its sequence number reported.
            if (bytesToRead > 0) {
                uploadPartToS3(definition, inputFilePath, destinationExportState, bytesToRead);
                response.setBytesExported(bytesToRead);
                // Serialized after the part's ETag, part number and byte count are updated, so the
                // next call sends the following part.
                response.setDestinationExportState(ByteConverter.toByteArray(destinationExportState));
            } else {
                completeMultipartUpload(definition, destinationExportState);
                response.setLastExportedSequenceNumber(sequenceNumber);
                response.setMessagesExported(1);
                // Clearing the state ends the upload, so the next message starts fresh and may use
                // a single put.
                response.setDestinationExportState(null);

                exportStatusMessageCallback.accept(destinationContext.getStatusConfig(),
                        new StatusMessage()
                                .withStatus(Status.Success)
                                .withEventType(EventType.S3Task)
                                .withStatusLevel(StatusLevel.INFO)
                                .withTimestampEpochMs(Instant.now().toEpochMilli())
                                .withStatusContext(
                                        new StatusContext().withExportIdentifier(identifier.getExportIdentifier())
                                                .withStreamName(identifier.getStreamName())
                                                .withS3ExportTaskDefinition(definition)
                                                .withSequenceNumber(sequenceNumber))
                                .withMessage(""));
            }

        } catch (AmazonServiceException e) {
            // handleAmazonServiceException always throws, so the response below is returned only
            // on success.
            handleAmazonServiceException(definition, sequenceNumber, e, destinationContext);
        } catch (IOException | ClassCastException e) {
            LOGGER.error(ERROR_STRING_PREFIX, e);
            updateStatusAndThrowSkipMessageExportException(ERROR_STRING_PREFIX + ": " + e.getMessage(),
                    definition, sequenceNumber, e, destinationContext);
        } catch (SdkClientException e) {
            LOGGER.error(ERROR_STRING_PREFIX, e);
            throw new ExportDestinationException(ERROR_STRING_PREFIX + ": " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * Throw the correct type of exceptions if there is an error when calling s3Client for put request
     *
     * @param definition           {@link S3ExportTaskDefinition} that triggered the upload request
     * @param sequenceNumber       the sequence number with which the upload request was triggered
     * @param e                    {@link AmazonServiceException} that was thrown by s3Client
     * @param destinationContext   {@link DestinationContext} for corresponding destination
     */
    private void handleAmazonServiceException(S3ExportTaskDefinition definition, long sequenceNumber,
                                              AmazonServiceException e, DestinationContext destinationContext)
            throws SkipMessageExportException, RetryableExportDestinationException {
        // If the data is invalid, then we should not attempt to retry the requests
        // They are user addressable, so we should indicate these messages failed
        if (e.getStatusCode() >= 400 && e.getStatusCode() <= 499) {
            // 4xx errors come from the request or its data and will not succeed on retry, so the
            // message is skipped with a Failure status. Any other status code is retried.
            LOGGER.error("Skipping upload for data at path {} with sequence number {}.",
                    definition.getInputUrl(), sequenceNumber, e);
            updateStatusAndThrowSkipMessageExportException(String.format(
                    "Failed to upload data to S3. %s", e.getErrorMessage()),
                    definition, sequenceNumber, e, destinationContext);
        } else {
            LOGGER.error(ERROR_STRING_PREFIX, e);
            // Retry everything else
            throw new RetryableExportDestinationException(ERROR_STRING_PREFIX + ": " + e.getErrorMessage(), e);
        }
    }

    private S3DestinationExportState getS3DestinationExportState(DestinationContext destinationContext,
                                                                 Long sequenceNumber,
                                                                 S3ExportTaskDefinition definition,
                                                                 Long fileSize)
            throws SkipMessageExportException {
        S3DestinationExportState destinationExportState;
        try {
            // This call might fail if there is an unexpected error. We should be able to handle these exceptions.
            byte[] exportState = destinationContext.getDestinationExportState();
            // Null state means no upload is in progress. The new state takes the current file size
            // as the size this upload is bound to.
            if (exportState == null) {
                // There is no in-progress multi-part upload, create an empty export state
                destinationExportState = new S3DestinationExportState();
                destinationExportState.setFileSize(fileSize);
            } else {
                destinationExportState = (S3DestinationExportState) ByteConverter.fromByteArray(exportState);
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LOGGER.error(ERROR_STRING_PREFIX, e);
            // updateStatusAndThrowSkipMessageExportException always throws. The return below is
            // never reached and exists only because Java cannot see that.
            updateStatusAndThrowSkipMessageExportException(ERROR_STRING_PREFIX + ": " + e.getMessage(),
                    definition, sequenceNumber, e, destinationContext);
            // cannot recover from these exceptions
            return null;
        }
        return destinationExportState;
    }

    /**
     * Generate a PutObjectRequest with {@link S3ExportTaskDefinition} and corresponding input file path.
     * @param definition      {@link S3ExportTaskDefinition} to be used for the current request
     * @param inputFilePath   {@link Path} to the input file
     * @param fileSize        the size of the input file
     * @return               A PutObjectRequest for the request
     */
    private PutObjectRequest getPutObjectRequestFromDefinition(S3ExportTaskDefinition definition,
                                                               Path inputFilePath, long fileSize)
            throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(inputFilePath.toFile());
        ObjectMetadata objectMetadata = getObjectMetadata(definition.getUserMetadata());
        // With the content length set, the client can stream the file rather than buffer it to
        // learn its size.
        objectMetadata.setContentLength(fileSize);

        return new PutObjectRequest(definition.getBucket(), definition.getKey(), inputStream, objectMetadata);
    }

    /**
     * The source entry goes in first and user metadata is added after it, so a user entry with the
     * same key replaces it. Null metadata yields only the source entry.
     */
    private ObjectMetadata getObjectMetadata(@Nullable Map<String, String> metaData) {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        Map<String, String> userMetaData = new HashMap<>();
        userMetaData.put(USER_META_DATA_AWS_GG_SOURCE, "AWSGreengrass-StreamManager v1.1.0; ");
        if (metaData != null) {
            userMetaData.putAll(metaData);
        }
        objectMetadata.setUserMetadata(userMetaData);

        return objectMetadata;
    }

    /**
     * File.length returns 0 for a missing file or on an I/O error instead of throwing, so size 0
     * can also mean the file is gone. The later open then fails with FileNotFoundException.
     */
    private long getFileSize(Path inputFilePath) {
        return inputFilePath.toFile().length();
    }

    private void validateTaskDefinition(S3ExportTaskDefinition definition) throws BadRequestException {
        InputValidation.validateRequest(definition);
        Path path;
        try {
            path = getInputFilePath(definition.getInputUrl());
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            throw new BadRequestException(String.format("Malformed input file url: %s", definition.getInputUrl()), e);
        }

        // check that file exists and we can read it
        if (!Files.exists(path)) {
            throw new BadRequestException("File does not exist at path " + path.toString());
        } else if (!Files.isReadable(path)) {
            throw new BadRequestException("File is not readable at path " + path.toString());
        }
        // Existence and readability are checked only at this point. The file can still change or
        // disappear later, which the file size check and the FileNotFoundException handling cover.
        try {
            // This will ensure that the user provided expression is valid.
            resolveDefinition(definition);
        } catch (InvalidCustomKeyException e) {
            throw new BadRequestException("Unable to resolve the definition", e);
        }
    }

    private S3ExportTaskDefinition deserializePayload(byte[] payload) throws BadRequestException {
        try {
            return SerDesUtil.strictlyDeserializeJson(payload, S3ExportTaskDefinition.class);
        } catch (IOException e) {
            throw new BadRequestException("Unable to deserialize payload to S3ExportTaskDefinition.", e);
        }
    }

    /**
     * Initiates the upload for input file at path inputFilePath to
     * S3ExportTaskDefinition definition.
     * Sets the upload ID of the upload in destinationExportState.
     */
    @SuppressWarnings("PMD.GuardLogStatement")
    private void initiateMultipartUpload(S3ExportTaskDefinition definition, Path inputFilePath,
                                         S3DestinationExportState destinationExportState) {
        LOGGER.debug("Initiating multipart upload at path {}: ", inputFilePath);
        InitiateMultipartUploadRequest initRequest =
                new InitiateMultipartUploadRequest(definition.getBucket(), definition.getKey());
        ObjectMetadata objectMetadata = getObjectMetadata(definition.getUserMetadata());
        initRequest.setObjectMetadata(objectMetadata);
        // For a multipart upload, metadata is fixed here at initiation; the parts carry none.
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
        // A non-empty upload ID is what marks an upload as in progress; the other methods test it
        // before listing or aborting.
        destinationExportState.setInitResponseUploadId(initResponse.getUploadId());
    }

    @SuppressWarnings("PMD.GuardLogStatement")
    private void uploadPartToS3(S3ExportTaskDefinition definition, Path inputFilePath,
                                S3DestinationExportState destinationExportState, long bytesToRead)
            throws IOException, ExportDestinationException {
        LOGGER.debug("Sending part number {} for multipart upload at path {} with key: {}",
                destinationExportState.getNextPartNumber(), inputFilePath, definition.getKey());
        UploadPartRequest uploadPartRequest =
                createUploadPartRequest(definition, inputFilePath, destinationExportState, bytesToRead);
        UploadPartResult uploadResult = s3Client.uploadPart(uploadPartRequest);
        // The state changes only after uploadPart returns. If it throws, the part number and
        // offset stay as they were and a retry resends the same part.
        List<PartETag> tags = destinationExportState.getPartETags();
        tags.add(uploadResult.getPartETag());

        destinationExportState.setNextPartNumber(destinationExportState.getNextPartNumber() + 1);
        // totalBytesSent is also the file offset of the next part. Adding this request's part size
        // keeps parts contiguous with no gap or overlap.
        destinationExportState.setTotalBytesSent(uploadPartRequest.getPartSize()
                + destinationExportState.getTotalBytesSent());
    }

    /**
     * Picks the size of the next part. The base part size applies until the file would need more
     * than 10,000 parts. Past that, the part size becomes the file size divided by 10,000, rounded
     * up, so the whole file still fits. Example: with a 5,242,880-byte base, files up to
     * 52,428,800,000 bytes use the base, and a 60,000,000,000-byte file uses 6,000,000-byte parts.
     * The part size depends only on fileSize, so it is the same on every call for one upload.
     */
    private long getBytesToRead(S3DestinationExportState exportState, long fileSize) {
        long minPartSizeForMultiPart = s3DestinationMultipartUploadDefaultPartSizeBytes;
        if (fileSize > minPartSizeForMultiPart * S3_MAX_PART_NUMBER_MULTIPART) {
            minPartSizeForMultiPart = (fileSize + S3_MAX_PART_NUMBER_MULTIPART - 1) / S3_MAX_PART_NUMBER_MULTIPART;
        }
        // Remaining bytes capped at the part size, so only the last part can be shorter. The
        // result is zero once totalBytesSent reaches fileSize, which is what makes the caller
        // complete the upload. Example: a 12,000,000-byte file with 5,000,000-byte parts gives
        // 5,000,000, 5,000,000, 2,000,000, then 0.
        return Math.min(fileSize - exportState.getTotalBytesSent(), minPartSizeForMultiPart);
    }

    /**
     * Creates a single upload part request for the upload ID.
     *
     * @param  definition                {@link S3ExportTaskDefinition} containing the information
     *                                           of the object to be uploaded
     * @param  inputFilePath             {@link Path} object containing the path to the file that
     *                                           needs to be uploaded
     * @param  destinationExportState    the current export state of the multipart upload
     * @param  bytesToRead               the size of the part to upload
     * @return                                A {@link UploadPartRequest} object for a single upload
     */
    private UploadPartRequest createUploadPartRequest(S3ExportTaskDefinition definition, Path inputFilePath,
                                                      S3DestinationExportState destinationExportState,
                                                      long bytesToRead) {

        // Reads bytesToRead bytes of the file starting at totalBytesSent, so each part begins
        // where the previous one ended.
        return new UploadPartRequest().withFile(inputFilePath.toFile())
                .withFileOffset(destinationExportState.getTotalBytesSent())
                .withBucketName(definition.getBucket())
                .withKey(definition.getKey())
                .withUploadId(destinationExportState.getInitResponseUploadId())
                .withPartNumber(destinationExportState.getNextPartNumber())
                .withPartSize(bytesToRead);
    }

    /**
     * Completes the multipart upload request by collating all the upload part responses.
     *
     */
    @SuppressWarnings("PMD.GuardLogStatement")
    private void completeMultipartUpload(S3ExportTaskDefinition definition,
                                         S3DestinationExportState destinationExportState) {
        LOGGER.debug("Completing multipart upload for data at path {} with key {}",
                definition.getInputUrl(), definition.getKey());
        // ETags go in the order the parts were uploaded, which is ascending part number.
        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(definition.getBucket(),
                definition.getKey(),
                destinationExportState.getInitResponseUploadId(),
                destinationExportState.getPartETags());
        s3Client.completeMultipartUpload(compRequest);
    }

    /**
     * Throws a {@link SkipMessageExportException} and emit status updates for best-effort update. Every invalid request
     * should get a {@link Status#Failure} status update before throwing {@link SkipMessageExportException}.
     */
    private void updateStatusAndThrowSkipMessageExportException(String errorMessage,
                                                                S3ExportTaskDefinition definition,
                                                                @Nullable Long sequenceNumber,
                                                                Throwable t,
                                                                @Nullable DestinationContext destinationContext)
            throws SkipMessageExportException {
        // Status is sent only when a context is given. The exception is thrown either way, so this
        // method never returns normally.
        if (destinationContext != null) {
            updateExportStatus(definition, sequenceNumber, destinationContext, StatusLevel.ERROR,
                    errorMessage, Status.Failure);
        }
        throw new SkipMessageExportException(errorMessage, t, sequenceNumber, null);
    }

    /**
     * Update export status
     *
     * @param definition the definition of the task
     * @param sequenceNumber the sequence number affected
     * @param destinationContext destination context
     * @param statusLevel status level
     * @param message a Human Readable message
     * @param status status
     */
    private void updateExportStatus(S3ExportTaskDefinition definition,
                                    Long sequenceNumber,
                                    DestinationContext destinationContext,
                                    StatusLevel statusLevel,
                                    String message,
                                    Status status) {

        exportStatusMessageCallback.accept(destinationContext.getStatusConfig(),
                new StatusMessage()
                        .withStatus(status)
                        .withEventType(EventType.S3Task)
                        .withStatusLevel(statusLevel)
                        .withMessage(message)
                        .withTimestampEpochMs(Instant.now().toEpochMilli())
                        .withStatusContext(
                                new StatusContext()
                                        .withExportIdentifier(identifier.getExportIdentifier())
                                        .withStreamName(identifier.getStreamName())
                                        .withS3ExportTaskDefinition(definition)
                                        .withSequenceNumber(sequenceNumber)));
    }

    @Override
    public String getHumanFriendlyName() {
        return "S3ExportTaskExecutor";
    }
}
