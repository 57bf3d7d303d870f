/*
 * Bundles an export stream's identifier, destination, options and last export state; Lombok's
 * builder rejects null for any of them.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.iot.greengrass.streammanager.export.destination.Destination;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Builder
@Data
public class ExportStream {
    @NonNull
    private final ExportStreamIdentifierV1 identifier;
    @NonNull
    private final Destination destination;
    @NonNull
    private final ExportStreamOptions options;
    /**
     * The only non-final field, so it gets a generated setter, which also rejects null.
     */
    @NonNull
    private LastExportState states;
}
