/*
 * Per-stream settings built through Lombok's builder; @Value makes every field private and final,
 * with getters.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;

import java.nio.file.Path;
import java.time.Duration;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * The settings of one stream's log. Immutable: an update replaces the whole object.
 */
@Value
@Builder
class MessageStreamLogConfig {
    /**
     * The builder does not apply this by itself, so it must be passed to persistence() explicitly.
     */
    static final Persistence DEFAULT_PERSISTENCE = Persistence.File;

    String name;
    // The stream's files are under rootDir/name.
    Path rootDir;
    long maxStreamBytes;
    long maxSegmentBytes;
    StrategyOnFull strategyOnFull;
    // No expiry when null.
    @Nullable
    Duration ttl;
    Persistence persistence;
    boolean flushOnWrite;
    int maxMessageSizeBytes;
    boolean enableLostAndFoundFiles;
}
