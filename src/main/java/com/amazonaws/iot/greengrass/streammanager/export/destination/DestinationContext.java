package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.StatusConfig;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Bundle all context information for a destination together.
 */
@Data
@AllArgsConstructor
public class DestinationContext {
    // Destination specific export state
    // It can be used to store information like checkpoints, etc
    @Nullable
    private byte[] destinationExportState;

    /**
     * May be null, in which case the destination receives no status configuration.
     */
    @Nullable
    private StatusConfig statusConfig;
}
