/*
 * Ties a lock to an AutoCloseable so that try-with-resources releases it on every exit path,
 * exceptions included.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for the span of a try-with-resources block:
 * {@code try (LockScope ls = LockScope.lock(lock)) { ... }}.
 */
public final class LockScope implements AutoCloseable {
    private final Lock lock;

    private LockScope(Lock lock) {
        this.lock = lock;
    }

    /**
     * Acquires the lock, waiting as long as needed.
     *
     * @param lock the lock to hold
     * @return the scope whose close releases the lock
     */
    public static LockScope lock(Lock lock) {
        // The lock is taken before the scope exists, so if locking throws there is nothing to
        // unlock; close must run on the locking thread, as ReentrantLock requires.
        lock.lock();
        return new LockScope(lock);
    }

    /**
     * Releases the lock.
     */
    @Override
    public void close() {
        lock.unlock();
    }
}
