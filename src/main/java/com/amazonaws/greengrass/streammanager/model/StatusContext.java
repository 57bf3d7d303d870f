/*
 * Points a status message at its subject through four optional fields, filled by chained
 * with-calls. None of them has a validation constraint, and any may stay null.
 */
package com.amazonaws.greengrass.streammanager.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a status message is about: the export, the stream, the message and its S3 task.
 */
@Data
@NoArgsConstructor
public class StatusContext {
    private S3ExportTaskDefinition s3ExportTaskDefinition;
    private String exportIdentifier;
    private String streamName;
    private Long sequenceNumber;

    /**
     * Keeps the given task object itself, so later changes to it show through this context and
     * through any status message holding it.
     */
    public StatusContext withS3ExportTaskDefinition(S3ExportTaskDefinition s3ExportTaskDefinition) {
        this.s3ExportTaskDefinition = s3ExportTaskDefinition;
        return this;
    }

    public StatusContext withExportIdentifier(String exportIdentifier) {
        this.exportIdentifier = exportIdentifier;
        return this;
    }

    public StatusContext withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public StatusContext withSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }
}
