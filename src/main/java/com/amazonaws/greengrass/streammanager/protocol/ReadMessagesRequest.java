/*
 * Asks to read from a named stream, with optional read options. The stream name follows the shared
 * size and pattern rules, and the request id is required.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.ReadMessagesOptions;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reads messages of a stream.
 */
@Data
@NoArgsConstructor
public class ReadMessagesRequest {
    @NotNull
    private String requestId;
    /**
     * The field is streamName here, not name, so validation messages read "streamName size must be
     * between ..." rather than "name ...".
     */
    @NotNull
    @Size(min = 1, max = MessageStreamDefinition.NAME_MAX_LENGTH)
    @Pattern(regexp = MessageStreamDefinition.NAME_PATTERN)
    private String streamName;
    /** Unset reads one message from the oldest, without waiting. */
    private ReadMessagesOptions readMessagesOptions;

    public ReadMessagesRequest withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ReadMessagesRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    /**
     * The options carry no constraint on this field. When they are set, validation walks into them
     * because ReadMessagesOptions lies in the model package.
     */
    public ReadMessagesRequest withReadMessagesOptions(ReadMessagesOptions readMessagesOptions) {
        this.readMessagesOptions = readMessagesOptions;
        return this;
    }
}
