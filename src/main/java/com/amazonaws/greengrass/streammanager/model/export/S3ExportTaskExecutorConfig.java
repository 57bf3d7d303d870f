/*
 * Configures a stream's S3 task export with a required identifier, a size threshold, a priority, a
 * disabled flag and an optional status config. It is a mutable bean built by chained with-calls,
 * and only the identifier carries a constraint.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import com.amazonaws.greengrass.streammanager.model.StatusConfig;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the S3ExportTaskDefinition payloads of a stream as uploads to S3.
 */
@Data
@NoArgsConstructor
public class S3ExportTaskExecutorConfig {
    @NotNull
    private String identifier;
    /**
     * The threshold has no bounds here, so 0, a negative value or null all pass validation.
     */
    private Long sizeThresholdForMultipartUploadBytes;
    private Long priority;
    private Boolean disabled;
    private StatusConfig statusConfig;

    public S3ExportTaskExecutorConfig withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public S3ExportTaskExecutorConfig withSizeThresholdForMultipartUploadBytes(Long sizeThresholdForMultipartUploadBytes) {
        this.sizeThresholdForMultipartUploadBytes = sizeThresholdForMultipartUploadBytes;
        return this;
    }

    public S3ExportTaskExecutorConfig withPriority(Long priority) {
        this.priority = priority;
        return this;
    }

    public S3ExportTaskExecutorConfig withDisabled(Boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public S3ExportTaskExecutorConfig withStatusConfig(StatusConfig statusConfig) {
        this.statusConfig = statusConfig;
        return this;
    }
}
