/*
 * Applies an update to the definition of an existing message stream and returns a response with
 * the request id and a status. handle validates first: the request itself, the new definition
 * against the stream's current newest sequence number, and the rules that persistence may not
 * change and max size may shrink only while the stored bytes still fit. Only after that does
 * performUpdate write the definition to the store and then update or remove the stream's exports.
 * Any exception from either step is mapped by ExceptionHandler to a status code and message
 * instead of being thrown.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.StorageStatus;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamResponse;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UnknownExportConfigTypeException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UpdateFailedException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.UpdateNotAllowedException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StreamDoesNotExistException;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class UpdateMessageStreamRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;
    private final ExportManager exportManager;

    /**
     * Handles Update Message Stream request.
     *
     * @param request the UpdateMessageStreamRequest request object
     */
    public UpdateMessageStreamResponse handle(UpdateMessageStreamRequest request) {
        LOGGER.debug("Received UpdateMessageStream request, requestId {}", request.getRequestId());
        // The request id is set before the try so error responses carry it too.
        UpdateMessageStreamResponse response = new UpdateMessageStreamResponse().withRequestId(request.getRequestId());
        try {
            validateRequest(request);
            performUpdate(request);
            response.withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            // The lambda logs the stream name with the error; the code and message that
            // ExceptionHandler returns become the response status.
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while updating message stream {}",
                        request.getDefinition().getName(), error);
                return null;
            });
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }

        return response;
    }

    private void validateRequest(UpdateMessageStreamRequest request) throws BadRequestException, UpdateFailedException, StreamDoesNotExistException {
        InputValidation.validateRequest(request);
        validateMessageStreamDefinitionForUpdates(request.getDefinition());
    }

    /**
     * Loads the stored definition and storage status of the stream, so a missing stream shows up
     * here as StreamDoesNotExistException before any store write.
     */
    private void validateMessageStreamDefinitionForUpdates(MessageStreamDefinition definition) throws StreamDoesNotExistException, UpdateFailedException, BadRequestException {
        try {
            MessageStreamDefinition original = store.getMessageStreamDefinition(definition.getName());
            StorageStatus storageStatus = store.getStorageStatus(definition.getName());
            InputValidation.validateMessageStreamDefinition(definition, storageStatus.getNewestSequenceNumber(), store);

            validateUpdatesNotAllowed(original, definition);
        } catch (StreamDoesNotExistException e) {
            // Rethrown unchanged so a missing stream is reported as such and not as a failed
            // update.
            throw e;
        } catch (BadRequestException e) {
            // Rule violations found by the general definition check are reported to the client as
            // a not-allowed update with the same message.
            throw new UpdateNotAllowedException(e.getMessage());
        } catch (StoreException se) {
            LOGGER.error("Encountered unexpected store exception", se);
            // Other store failures are logged and become UpdateFailedException.
            throw new UpdateFailedException(se.getMessage());
        }
    }

    private void validateUpdatesNotAllowed(MessageStreamDefinition originalDef, MessageStreamDefinition newDef) throws UpdateNotAllowedException, StoreException {
        // Shrinking is checked against the bytes stored now; e.g. original 1000 and new 500 reject
        // the update with 600 stored bytes and allow it with 400. Equal or larger sizes skip the
        // check.
        if (newDef.getMaxSize() < originalDef.getMaxSize()) {
            StorageStatus storageStatus = store.getStorageStatus(newDef.getName());
            if (storageStatus.getTotalBytes() > newDef.getMaxSize()) {
                throw new UpdateNotAllowedException("Max size of a stream cannot be less than the data in the stream");
            }
        }
        if (!newDef.getPersistence().equals(originalDef.getPersistence())) {
            throw new UpdateNotAllowedException("Cannot change the persistence mode of a stream");
        }
    }

    private void performUpdate(UpdateMessageStreamRequest request) throws UpdateFailedException {
        try {
            MessageStreamDefinition messageStreamDefinition = request.getDefinition();
            // The store is written before the exports; if the export step fails afterwards, the
            // stored definition has already changed while the response reports the failure.
            store.updateMessageStream(messageStreamDefinition);

            ExportDefinition exportDefinition = messageStreamDefinition.getExportDefinition();
            // Without an export definition every export of the stream is removed, so an update can
            // also clear exports.
            if (exportDefinition != null) {
                exportManager.updateExports(messageStreamDefinition.getName(), exportDefinition);
            } else {
                exportManager.deleteAllExports(messageStreamDefinition.getName());
            }
        } catch (StoreException | UnknownExportConfigTypeException e) {
            LOGGER.error("Encountered unexpected exception", e);
            throw new UpdateFailedException(e.getMessage());
        }
    }
}
