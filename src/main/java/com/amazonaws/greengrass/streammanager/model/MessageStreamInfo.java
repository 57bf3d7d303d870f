/*
 * Groups what is reported about one stream: its definition, a storage snapshot and a status per
 * export. It is a mutable Lombok bean built by chained with-calls and has no all-args constructor.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.amazonaws.greengrass.streammanager.model.export.ExportStatus;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What Describe returns about a stream: its definition, what it stores and how far each export has got.
 */
@Data
@NoArgsConstructor
public class MessageStreamInfo {
    private MessageStreamDefinition definition;
    private StorageStatus storageStatus;
    private List<ExportStatus> exportStatuses;

    public MessageStreamInfo withDefinition(MessageStreamDefinition definition) {
        this.definition = definition;
        return this;
    }

    public MessageStreamInfo withStorageStatus(StorageStatus storageStatus) {
        this.storageStatus = storageStatus;
        return this;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show here.
     */
    public MessageStreamInfo withExportStatuses(List<ExportStatus> exportStatuses) {
        this.exportStatuses = exportStatuses;
        return this;
    }
}
