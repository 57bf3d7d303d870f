/*
 * Holds a versioned, Jackson-serializable copy of a message stream definition and converts it to
 * and from the MessageStreamDefinition model. The model-based constructor copies each field and
 * wraps the export definition in ExportDefinitionDaoV1. getMessageStreamDefinition reverses this,
 * unwrapping that export definition. Every constructor passes version 1 and the fixed key to
 * VersionedDao.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.iot.greengrass.streammanager.dao.VersionedDao;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class MessageStreamDefinitionDaoV1 extends VersionedDao {

    private static final int VERSION = 1;
    private static final String KEY = "store.messageStreamDefinition";

    private String name;
    private Boolean flushOnWrite;
    private ExportDefinitionDaoV1 exportDefinition;
    private Long maxSize;
    private Persistence persistence;
    private StrategyOnFull strategyOnFull;
    private Long segmentSize;
    private Long timeToLiveMillis;

    public MessageStreamDefinitionDaoV1() {
        super(VERSION, KEY);
    }

    @Builder
    public MessageStreamDefinitionDaoV1(String name, Boolean flushOnWrite, ExportDefinitionDaoV1 exportDefinition, Long maxSize,
            Persistence persistence, StrategyOnFull strategyOnFull, Long segmentSize, Long timeToLiveMillis) {
        super(VERSION, KEY);
        this.name = name;
        this.flushOnWrite = flushOnWrite;
        this.exportDefinition = exportDefinition;
        this.maxSize = maxSize;
        this.persistence = persistence;
        this.strategyOnFull = strategyOnFull;
        this.segmentSize = segmentSize;
        this.timeToLiveMillis = timeToLiveMillis;
    }

    @JsonIgnore
    public MessageStreamDefinitionDaoV1(MessageStreamDefinition def) {
        super(VERSION, KEY);
        // A null model yields an object with only version and key set.
        if (null != def) {
            this.name = def.getName();
            this.exportDefinition = new ExportDefinitionDaoV1(def.getExportDefinition());
            this.flushOnWrite = def.getFlushOnWrite();
            this.maxSize = def.getMaxSize();
            this.persistence = def.getPersistence();
            this.strategyOnFull = def.getStrategyOnFull();
            // The model's streamSegmentSize is stored under the shorter name segmentSize.
            this.segmentSize = def.getStreamSegmentSize();
            this.timeToLiveMillis = def.getTimeToLiveMillis();
        }
    }

    @JsonIgnore
    public MessageStreamDefinition getMessageStreamDefinition()  {
        // Arguments are positional, and maxSize, segmentSize and timeToLiveMillis are all Long, so
        // a swapped order would still compile but mix up the values.
        return new MessageStreamDefinition(name, maxSize, segmentSize, timeToLiveMillis, strategyOnFull, persistence, flushOnWrite,
                exportDefinition.getExportDefinition());
    }

}
