/*
 * Bundles an operation, the stream its payload was already written to, and that payload's byte
 * count. LengthFramer reads the count to check the frame size.
 */
package com.amazonaws.greengrass.streammanager.protocol;

import java.io.OutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A frame to send: its operation and its payload, already written to an output stream.
 */
@Getter
@AllArgsConstructor
public class OutputStreamMessageFrame {
    private final Operation operation;
    /**
     * All three fields are final and set only through the all-args constructor, in declaration
     * order.
     */
    private final OutputStream outputStream;
    /** Bytes of the payload. */
    private final int length;
}
