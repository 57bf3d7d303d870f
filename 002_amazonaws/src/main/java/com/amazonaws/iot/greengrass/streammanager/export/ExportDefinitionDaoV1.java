package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.model.export.IoTAnalyticsConfig;
import com.amazonaws.greengrass.streammanager.model.export.KinesisConfig;
import com.amazonaws.iot.greengrass.streammanager.dao.VersionedDao;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Builder;
import lombok.Data;

// NOTE: if change model of exportDefinition, you need to create ExportDefinitionDaoV<n> to perform migration
@Builder
@Data
public class ExportDefinitionDaoV1 extends VersionedDao {
    /**
     * Persisted schema version for this layout; a model change needs a new versioned class.
     */
    private static final int VERSION = 1;
    private static final String KEY = "export.definition";

    private List<HTTPConfig> http;
    private List<KinesisConfig> kinesis;
    private List<IoTAnalyticsConfig> iotAnalytics;

    public ExportDefinitionDaoV1() {
        super(VERSION, KEY);
    }

    public ExportDefinitionDaoV1(List<HTTPConfig> http, List<KinesisConfig> kinesis,
                                 List<IoTAnalyticsConfig> iotAnalytics) {
        super(VERSION, KEY);
        this.http = http;
        this.kinesis = kinesis;
        this.iotAnalytics = iotAnalytics;
    }

    /**
     * Excluded from JSON so the no-argument constructor is the one used when deserializing.
     */
    @JsonIgnore
    public ExportDefinitionDaoV1(ExportDefinition def) {
        super(VERSION, KEY);
        // A null definition leaves all three lists null rather than empty.
        if (def != null) {
            this.http = def.getHttp();
            this.kinesis = def.getKinesis();
            this.iotAnalytics = def.getIotAnalytics();
        }
    }

    @JsonIgnore
    public ExportDefinition getExportDefinition() {
        // The constructor argument order is http, iotAnalytics, kinesis, which differs from the
        // field order here.
        return new ExportDefinition(http, iotAnalytics, kinesis);
    }
}
