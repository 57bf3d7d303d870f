package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
@EqualsAndHashCode
public class UploadTaskResult {
    protected final ExportStreamIdentifierV1 identifier;
    protected final UploadStatus uploadStatus;
    protected final Duration duration;
    /**
     * Set when the attempt ends, whether it succeeded or failed.
     */
    protected final Instant lastUploadTime;
}
