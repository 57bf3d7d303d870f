/*
 * Serves a describe: validates the request and builds one MessageStreamInfo from three lookups on
 * the stream name. The definition and storage status come from the store, and the export statuses
 * come from the export manager. An exception from any lookup discards the partial info, and the
 * reply carries only the status and message that ExceptionHandler maps it to.
 */
package com.amazonaws.iot.greengrass.streammanager.server.handlers;

import com.amazonaws.greengrass.streammanager.model.MessageStreamInfo;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamRequest;
import com.amazonaws.greengrass.streammanager.protocol.DescribeMessageStreamResponse;
import com.amazonaws.greengrass.streammanager.protocol.ResponseStatusCode;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.InputValidation;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class DescribeMessageStreamRequestHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Store store;
    private final ExportManager exportManager;

    /**
     * Handles Describe Message Stream request: the stream's definition, storage status and the
     * status of each of its exports.
     *
     * @param request the DescribeMessageStreamRequest request object
     */
    public DescribeMessageStreamResponse handle(DescribeMessageStreamRequest request) {
        LOGGER.debug("Received DescribeMessageStream request, requestId {}", request.getRequestId());
        DescribeMessageStreamResponse response =
                new DescribeMessageStreamResponse().withRequestId(request.getRequestId());
        try {
            InputValidation.validateRequest(request);
            // The lookups run in this order, so a missing stream reported by the store ends the
            // request before the export manager is asked.
            MessageStreamInfo info = new MessageStreamInfo()
                    .withDefinition(store.getMessageStreamDefinition(request.getName()))
                    .withStorageStatus(store.getStorageStatus(request.getName()))
                    .withExportStatuses(exportManager.getExportStatus(request.getName()));
            // The info is attached only when every lookup succeeded, so an error reply has no
            // info.
            response.withMessageStreamInfo(info).withStatus(ResponseStatusCode.Success).withErrorMessage("");
        } catch (Exception e) {
            ExceptionHandler.ErrorResponse err = ExceptionHandler.handle(e, (error) -> {
                LOGGER.error("Encountered unknown exception while describing message stream {}",
                        request.getName(), error);
                return null;
            });
            response.withStatus(err.getCode()).withErrorMessage(err.getMessage());
        }
        return response;
    }
}
