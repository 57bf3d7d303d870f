/*
 * Carries a skipped sequence number, destination state bytes and a stream identifier. Lombok
 * generates its accessors and constructor.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class OnMessagesDeletedResponse {
    /**
     * Boxed Long, so this can be null.
     */
    private Long lastSkippedSequenceNumber;
    private byte[] destinationExportState;
    private ExportStreamIdentifierV1 identifier;
}
