/*
 * Gathers a stream's export settings into five lists, one per kind of destination. It is a mutable
 * Lombok bean with a no-args constructor, an all-args constructor and chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model.export;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The destinations a stream exports to; each list may be unset.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportDefinition {
    /**
     * The all-args constructor takes the lists in field order, http first and s3TaskExecutor last,
     * so reordering these fields changes its signature.
     */
    private List<HTTPConfig> http;
    private List<IoTAnalyticsConfig> iotAnalytics;
    private List<KinesisConfig> kinesis;
    private List<IoTSiteWiseConfig> iotSitewise;
    private List<S3ExportTaskExecutorConfig> s3TaskExecutor;

    public ExportDefinition withHttp(List<HTTPConfig> http) {
        this.http = http;
        return this;
    }

    public ExportDefinition withIotAnalytics(List<IoTAnalyticsConfig> iotAnalytics) {
        this.iotAnalytics = iotAnalytics;
        return this;
    }

    public ExportDefinition withKinesis(List<KinesisConfig> kinesis) {
        this.kinesis = kinesis;
        return this;
    }

    public ExportDefinition withIotSitewise(List<IoTSiteWiseConfig> iotSitewise) {
        this.iotSitewise = iotSitewise;
        return this;
    }

    public ExportDefinition withS3TaskExecutor(List<S3ExportTaskExecutorConfig> s3TaskExecutor) {
        this.s3TaskExecutor = s3TaskExecutor;
        return this;
    }
}
