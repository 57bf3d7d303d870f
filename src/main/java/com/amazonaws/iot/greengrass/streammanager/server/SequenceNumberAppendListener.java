/*
 * Lets a thread wait until the stream has persisted a message at or past a target sequence number.
 * The registry calls onAppend for every append, and await blocks on a one-count latch until a
 * qualifying number arrives.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SequenceNumberAppendListener implements AppendEventListener {
    /**
     * With a count of one, the first qualifying append releases the latch for good: later appends
     * change nothing, and later await calls return true at once.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final long seqNum;

    /**
     * In each append event, this listener checks if an event's sequence number is greater than or equal to the
     * listener's sequence number. If so, it notifies a waiter, otherwise it does nothing.
     *
     * @param seqNum sequence number to listen for
     */
    public SequenceNumberAppendListener(final long seqNum) {
        this.seqNum = seqNum;
    }

    @Override
    public void onAppend(final long appendedSeqNum) {
        // Example: with target 10, appends 8 and 9 do nothing, and 12 releases the latch even
        // though 10 was never seen.
        if (appendedSeqNum >= seqNum) {
            latch.countDown();
        }
    }

    /**
     * An await call that blocks until a message of a certain sequence number is persisted in the stream, the
     * timeout is reached or it is interrupted.
     *
     * @param timeout timeout for how long to wait
     * @return true if a message of given sequence number was persisted, false if timeout was reached
     * @throws InterruptedException if interrupted
     */
    public boolean await(final Duration timeout) throws InterruptedException {
        // The timeout is truncated to whole milliseconds; zero or less checks the latch without
        // waiting.
        return latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
