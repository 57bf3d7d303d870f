package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.iot.greengrass.streammanager.export.destination.Destination;
import com.amazonaws.iot.greengrass.streammanager.export.destination.DestinationContext;

import lombok.Builder;
import lombok.Getter;

/**
 * Describes a deletion of exported messages: oldest sequence number, reason, and destination.
 */
@Getter
@Builder
public class DeleteMessagesEventData {
    /**
     * Builder ignores this initializer without a default annotation, so built instances hold null
     * unless it is set.
     */
    private Long oldestSequenceNumber = -1L;

    // A string containing the reason for the deletion of the messages
    private final String deleteReason;

    // Some additional metadata about where the data was deleted from
    private final DestinationContext destinationContext;

    // The destination of the data that was deleted
    private final Destination destination;
}
