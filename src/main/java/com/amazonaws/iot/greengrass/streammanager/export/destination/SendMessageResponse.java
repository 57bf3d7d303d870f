package com.amazonaws.iot.greengrass.streammanager.export.destination;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Return value that represents the response from
 * {@link Destination#sendMessage(java.util.List, DestinationContext)}.
 */
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SendMessageResponse {
    /**
     * Count of how many messages were exported during this send event. if {@code messagesExported} == 0 indicates
     * 0 messages were exported.
     */
    private int messagesExported;
    /**
     * Count of how many bytes of payload was exported during this send event. if {@code bytesExported} == 0
     * indicates 0 bytes were exported.
     */
    private long bytesExported;
    /**
     * Sequence number of the last message that was exported. Returns null if no message has been exported yet.
     */
    private Long lastExportedSequenceNumber;
    /**
     * Sequence number of the last message that was unexportable and was skipped by the destination. Returns null if
     * no message has been skipped yet.
     */
    private Long lastSkippedSequenceNumber;
    /**
     * Opaque bytes that stateful destinations return and receive again to resume; the
     * three-argument constructor leaves them null.
     */
    private byte[] destinationExportState; // for stateful destinations, e.g. S3 checkpointing

    /**
     * Convenience constructor for stateless destinations; leaves the skipped sequence number and
     * export state null.
     */
    public SendMessageResponse(int messagesExported, long bytesExported, Long lastExportedSequenceNumber) {
        this.messagesExported = messagesExported;
        this.bytesExported = bytesExported;
        this.lastExportedSequenceNumber = lastExportedSequenceNumber;
    }
}
