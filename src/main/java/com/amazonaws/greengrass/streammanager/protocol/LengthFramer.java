/*
 * Checks, before a frame is written, that its total size fits the int32 length limit. The class
 * cannot be instantiated and offers one static check.
 */
package com.amazonaws.greengrass.streammanager.protocol;

/**
 * Size rule of a frame: an int32 length, then the operation byte and the payload. The receiver counts the
 * length field in the frame and takes frames up to the largest int32.
 */
public final class LengthFramer {
    private static final int LENGTH_FIELD_BYTES = 4;
    private static final int OPERATION_BYTES = 1;

    private LengthFramer() {
    }

    /**
     * Tells whether the frame fits the frame size limit.
     *
     * @param frame the frame to send
     * @return true if the whole frame, length field included, is at most Integer.MAX_VALUE bytes
     */
    public static boolean isFrameSizeValid(OutputStreamMessageFrame frame) {
        // The cast to long keeps the sum from wrapping. A payload of Integer.MAX_VALUE - 4 bytes
        // gives 4 + 1 + that = Integer.MAX_VALUE + 1, which as an int would turn negative and
        // wrongly pass.
        return (long) LENGTH_FIELD_BYTES + OPERATION_BYTES + frame.getLength() <= Integer.MAX_VALUE;
    }
}
