/*
 * Describes how a stream is set up, as a mutable Lombok bean whose Bean Validation annotations
 * take effect only when a validator checks it; setters and with-methods accept any value. Two
 * fields start with defaults: maxSize at 268435456 bytes, which is 256 × 1024 × 1024, and
 * persistence at File. Those initializers run only for the no-args constructor. The all-args
 * constructor sets every field from its arguments in declaration order, so passing null there
 * leaves them null.
 */
package com.amazonaws.greengrass.streammanager.model;

import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;

import javax.validation.constraints.Max;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a stream is: its name, size limits, what it does when full, where it keeps its messages and where it
 * exports them. maxSize and persistence default here; the store fills the unset segment size and flushOnWrite.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageStreamDefinition {
    /** Longest stream name: the longest folder name most file systems take. */
    public static final int NAME_MAX_LENGTH = 255;
    /**
     * A stream name: letters, digits, '_', '-', ' ', '.' and ',', starting with a letter, digit, '_' or '-' (so never
     * "." or "..", and never a hidden folder).
     */
    public static final String NAME_PATTERN = "[\\w\\-][\\w\\-. ,]*";

    /** Also the name of the stream's folder under the store root. */
    @NotNull
    @Size(min = 1, max = MessageStreamDefinition.NAME_MAX_LENGTH)
    @Pattern(regexp = MessageStreamDefinition.NAME_PATTERN)
    private String name;
    /** Most bytes the stream keeps. */
    private Long maxSize = 268435456L;
    /** Bytes per segment file; without an export size limit, also the largest message. */
    @Max(Integer.MAX_VALUE)
    private Long streamSegmentSize;
    /** Age after which messages are dropped; unset keeps them. */
    private Long timeToLiveMillis;
    /**
     * Required, unlike the other settings, and it has no default, so a definition made with the
     * no-args constructor fails validation until a strategy is set.
     */
    @NotNull
    private StrategyOnFull strategyOnFull;
    private Persistence persistence = Persistence.File;
    private Boolean flushOnWrite;
    private ExportDefinition exportDefinition;

    /**
     * The name is checked only by validation: "my stream.1" and "-x" match NAME_PATTERN, and ".x"
     * fails on its first character. Accented letters also fail, because Java's \w covers only
     * ASCII by default.
     */
    public MessageStreamDefinition withName(String name) {
        this.name = name;
        return this;
    }

    public MessageStreamDefinition withMaxSize(Long maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public MessageStreamDefinition withStreamSegmentSize(Long streamSegmentSize) {
        this.streamSegmentSize = streamSegmentSize;
        return this;
    }

    public MessageStreamDefinition withTimeToLiveMillis(Long timeToLiveMillis) {
        this.timeToLiveMillis = timeToLiveMillis;
        return this;
    }

    public MessageStreamDefinition withStrategyOnFull(StrategyOnFull strategyOnFull) {
        this.strategyOnFull = strategyOnFull;
        return this;
    }

    public MessageStreamDefinition withPersistence(Persistence persistence) {
        this.persistence = persistence;
        return this;
    }

    public MessageStreamDefinition withFlushOnWrite(Boolean flushOnWrite) {
        this.flushOnWrite = flushOnWrite;
        return this;
    }

    public MessageStreamDefinition withExportDefinition(ExportDefinition exportDefinition) {
        this.exportDefinition = exportDefinition;
        return this;
    }
}
