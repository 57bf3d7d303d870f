/*
 * Serves a create: validates the request and the stream definition, creates the stream in the
 * store, clears any export state already recorded under the name, then registers the definition's
 * exports. A failure at any step ends the sequence there and becomes the reply's status and
 * message through ExceptionHandler.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.CreateMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class CreateMessageStreamRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;
    private final ExportManager exportManager;

    /**
     * Handles Create Message Stream request: creates the stream in the store, then the exports of
     * its definition.
     *
     * @param request the CreateMessageStreamRequest request object
     */
    public CreateMessageStreamResponse handle(CreateMessageStreamRequest request) {
        LOGGER.debug("Received CreateMessageStream request, requestId {}", request.getRequestId());
        CreateMessageStreamResponse response = new CreateMessageStreamResponse().withRequestId(request.getRequestId());
        try {
            InputValidation.validateRequest(request);
            MessageStreamDefinition definition = request.getDefinition();
            // Validation runs before anything is written, so a rejected definition leaves both the
            // store and the exports untouched.
            InputValidation.validateMessageStreamDefinition(definition, store);
            // An exception here skips the export steps below, so exports already recorded under
            // the name are left as they were.
            store.createMessageStream(definition);

            // Exports left behind by an earlier stream of the same name must not carry over to
            // this one.
            if (exportManager.exportDefinitionExists(definition.getName())) {
                exportManager.deleteAllExports(definition.getName());
            }
            // A definition without an export definition leaves the new stream with no exports,
            // since any earlier ones were just removed.
            if (definition.getExportDefinition() != null) {
                exportManager.addExports(definition.getName(), definition.getExportDefinition());
            }
            // Success is set only after the store step and both export steps have returned.
            response.withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while creating message stream for request {}",
                        request.getRequestId(), error);
                return null;
            });
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }
        return response;
    }
}
