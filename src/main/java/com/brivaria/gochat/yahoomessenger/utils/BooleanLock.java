/*
 * Guards a boolean flag with the instance monitor so that threads can block until it reaches a
 * wanted value, with or without a timeout. set changes the value and wakes all waiters only when
 * the value actually changes. waitUntilStateIs loops around wait, so spurious wakeups and
 * competing changes are checked again. waitToSetTrue and waitToSetFalse wait and then set while
 * holding the monitor, so no other thread can change the value in between.
 */
package com.brivaria.gochat.yahoomessenger.utils;

public class BooleanLock {

    /**
     * Public second monitor that set and get also take, so outside code holding it blocks both of
     * them.
     */
    public final Object lock = new Object();
    private volatile boolean value;

    public BooleanLock(boolean initialValue) {
        value = initialValue;
    }

    public BooleanLock() {
        this(false);
    }

    public synchronized void set(boolean newValue) {
        if (newValue != value) {
            synchronized (lock) {
                value = newValue;
            }
            notifyAll();
        }
    }

    public synchronized boolean waitToSetTrue(long msTimeout) throws InterruptedException {
        boolean success = waitUntilFalse(msTimeout);
        if (success) {
            set(true);
        }
        return success;
    }

    public synchronized boolean waitToSetFalse(long msTimeout) throws InterruptedException {
        boolean success = waitUntilTrue(msTimeout);
        if (success) {
            set(false);
        }
        return success;
    }

    public synchronized boolean get() {
        synchronized (lock) {
            return value;
        }
    }

    public synchronized boolean waitUntilTrue(long msTimeout) throws InterruptedException {
        return waitUntilStateIs(true, msTimeout);
    }

    public synchronized boolean waitUntilFalse(long msTimeout) throws InterruptedException {
        return waitUntilStateIs(false, msTimeout);
    }

    public synchronized boolean waitUntilStateIs(boolean state, long msTimeout) throws InterruptedException {
        boolean result = true;
        // A timeout of zero means waiting with no time limit.
        if (msTimeout == 0L) {
            while (value != state) {
                /**
                 * When a thread invokes a wait method, it must own the objects
                 * lock. Once a thread is waiting, it relinquishes the lock on
                 * the object so that some other thread can get the object lock
                 */
                wait();
            }
        } else {
            // A deadline drives the wait: after each wakeup the remaining time is recomputed, so a
            // 1000 ms timeout woken after 300 ms waits 700 ms more. A negative timeout skips the
            // loop and only reports the current value.
            long endTime = System.currentTimeMillis() + msTimeout;
            long msRemaining = msTimeout;

            while ((value != state) && (msRemaining > 0)) {
                wait(msRemaining);
                msRemaining = endTime - System.currentTimeMillis();
            }

            // Checks again because the loop can also end when the time runs out.
            if (value != state) {
                result = false;
            }
        }

        return result;
    }
}
