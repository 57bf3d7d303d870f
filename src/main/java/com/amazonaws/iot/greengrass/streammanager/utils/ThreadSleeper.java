/*
 * An overridable instance method around Thread.sleep; the class is not final, so a subclass can
 * change how waits behave.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

/**
 * Puts the current thread to sleep. A class of its own so that tests can replace it.
 */
public class ThreadSleeper {
    /**
     * Sleeps for the given number of milliseconds.
     *
     * @param millis time to sleep
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
