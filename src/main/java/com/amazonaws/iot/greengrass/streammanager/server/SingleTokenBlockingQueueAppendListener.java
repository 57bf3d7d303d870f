/*
 * Turns append events into a single wake-up token. Any append, whatever its sequence number,
 * offers a token to a one-slot queue, and poll takes it.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class SingleTokenBlockingQueueAppendListener implements AppendEventListener {
    private final BlockingQueue<Boolean> singleElementQueue = new ArrayBlockingQueue<>(1);

    @Override
    public void onAppend(final long seqNum) {
        // offer never blocks. When a token is already waiting, extra appends are dropped, so
        // several appends between polls yield one true.
        singleElementQueue.offer(Boolean.TRUE);
    }

    /**
     * A poll call that blocks until a message was successfully persisted, the timeout is reached or it is
     * interrupted.
     *
     * @param timeout duration to timeout after
     * @return true if success, null if timeout
     * @throws InterruptedException if interrupted
     */
    public Boolean poll(final Duration timeout) throws InterruptedException {
        // Taking the token empties the slot, so the next poll waits for a fresh append.
        return singleElementQueue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
