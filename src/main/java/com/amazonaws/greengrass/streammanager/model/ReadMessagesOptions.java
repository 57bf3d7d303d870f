/*
 * Holds the optional settings of one read as Long fields whose bounds Bean Validation checks.
 * Every field may stay null, since @Min and @Max treat null as valid.
 */
package com.amazonaws.greengrass.streammanager.model;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Options of a read; an unset option takes the reader's default (start at the oldest message, one message, no
 * wait). The counts become int message counts.
 */
@Data
@NoArgsConstructor
public class ReadMessagesOptions {
    @Min(0)
    private Long desiredStartSequenceNumber;
    /** Fewest messages the read returns, else NotEnoughMessages. */
    @Min(1)
    @Max(Integer.MAX_VALUE)
    private Long minMessageCount;
    /**
     * Bounds are checked one field at a time, so minMessageCount 5 with maxMessageCount 2 passes
     * this class. The cap at Integer.MAX_VALUE keeps both counts castable to int.
     */
    @Min(1)
    @Max(Integer.MAX_VALUE)
    private Long maxMessageCount;
    /** How long the read waits for minMessageCount messages; 0 does not wait. */
    @Min(0)
    private Long readTimeoutMillis;

    public ReadMessagesOptions withDesiredStartSequenceNumber(Long desiredStartSequenceNumber) {
        this.desiredStartSequenceNumber = desiredStartSequenceNumber;
        return this;
    }

    public ReadMessagesOptions withMinMessageCount(Long minMessageCount) {
        this.minMessageCount = minMessageCount;
        return this;
    }

    public ReadMessagesOptions withMaxMessageCount(Long maxMessageCount) {
        this.maxMessageCount = maxMessageCount;
        return this;
    }

    /**
     * A negative value such as -1 is stored here as is, and only a validator rejects it.
     */
    public ReadMessagesOptions withReadTimeoutMillis(Long readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
        return this;
    }
}
