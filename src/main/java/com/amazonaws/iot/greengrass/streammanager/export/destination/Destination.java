package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;

import java.util.List;
import java.util.Optional;

/**
 * Interface for all destinations.
 */
public interface Destination {

    /**
     * Send messages to export destination.
     * @param messages messages to send.
     * @param destinationContext destinationContext of current destination
     * @return upload stats
     * @throws ExportDestinationException if failing to send messages to AWS.
     */
    SendMessageResponse sendMessage(List<Message> messages, DestinationContext destinationContext)
            throws ExportDestinationException;

    /**
     * Validate request payload before it gets serialized.
     * @param payload payload of the append/appendToBatch request
     * @throws BadRequestException if the request payload is invalid
     */
    void validateRequestPayload(byte[] payload) throws BadRequestException;

    /**
     * The messages are deleted already, let the destination decide where to save the onMessagesDeleted response.
     * @param oldestSequenceNumber oldest sequence number
     * @param destinationContext destinationContext of current destination
     * @param deleteReason reason of deleting the messages
     * @return the response if exists, otherwise empty
     */
    Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                          DestinationContext destinationContext,
                                                          String deleteReason);

    /**
     * Human friendly name of the export destination.
     * @return Human friendly name.
     */
    String getHumanFriendlyName();

}
