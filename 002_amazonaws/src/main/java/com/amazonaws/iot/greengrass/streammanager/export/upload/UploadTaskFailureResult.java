package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class UploadTaskFailureResult extends UploadTaskResult {
    /**
     * Holds whatever the upload caught, Errors included; instances come only from the builder,
     * since the constructor is private.
     */
    private final Throwable throwable;

    @Builder(toBuilder = true)
    private UploadTaskFailureResult(ExportStreamIdentifierV1 identifier, UploadStatus uploadStatus, Duration duration,
            Instant lastUploadTime, Throwable throwable) {
        super(identifier, uploadStatus, duration, lastUploadTime);
        this.throwable = throwable;
    }
}
