/*
 * Persisted, versioned form of an export definition, holding one list of configs per destination
 * type. Every instance is registered with the base class as version 1 under a fixed key. Jackson
 * fills it through the no-arg constructor and setters. The other constructors and
 * getExportDefinition convert between this form and the ExportDefinition model.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTSiteWiseConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.greengrass.streammanager.model.export.S3ExportTaskExecutorConfig;
import com.amazonaws.iot.greengrass.streammanager.dao.VersionedDao;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * This Data Access Object (DAO) will be responsible for parsing Persisted Export Definition JSON data.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ExportDefinitionDaoV1 extends VersionedDao {
    /**
     * Every constructor passes these to the base class, so all instances share this version and
     * key.
     */
    private static final int VERSION = 1;
    private static final String KEY = "export.definition";

    private List<HTTPConfig> http;
    private List<KinesisConfig> kinesis;
    private List<IoTAnalyticsConfig> iotAnalytics;
    private List<IoTSiteWiseConfig> iotSitewise;
    private List<S3ExportTaskExecutorConfig> s3TasksExecutor;

    /**
     * No-arg constructor for JSON deserialization, which then fills the fields
     * through setters.
     */
    public ExportDefinitionDaoV1() {
        super(VERSION, KEY);
    }

    /**
     * Builder entry point that assigns each destination list directly; any list not given stays
     * null.
     */
    @Builder
    public ExportDefinitionDaoV1(List<HTTPConfig> http, List<KinesisConfig> kinesis,
            List<IoTAnalyticsConfig> iotAnalytics, List<IoTSiteWiseConfig> iotSitewise,
            List<S3ExportTaskExecutorConfig> s3TasksExecutor) {
        super(VERSION, KEY);
        this.http = http;
        this.kinesis = kinesis;
        this.iotAnalytics = iotAnalytics;
        this.iotSitewise = iotSitewise;
        this.s3TasksExecutor = s3TasksExecutor;
    }

    @JsonIgnore
    public ExportDefinitionDaoV1(ExportDefinition def) {
        super(VERSION, KEY);

        // A null definition leaves all five lists null rather than empty.
        if (def != null) {
            this.http = def.getHttp();
            this.kinesis = def.getKinesis();
            this.iotAnalytics = def.getIotAnalytics();
            this.iotSitewise = def.getIotSitewise();
            this.s3TasksExecutor = def.getS3TaskExecutor();
        }
    }

    /**
     * JsonIgnore keeps this getter from being written out as an extra exportDefinition property
     * when the object is serialized.
     */
    @JsonIgnore
    public ExportDefinition getExportDefinition() {
        // Arguments follow the ExportDefinition constructor's parameter order, which differs from
        // this class's field order: iotAnalytics comes before kinesis.
        return new ExportDefinition(this.http, this.iotAnalytics, this.kinesis, this.iotSitewise, this.s3TasksExecutor);
    }
}
