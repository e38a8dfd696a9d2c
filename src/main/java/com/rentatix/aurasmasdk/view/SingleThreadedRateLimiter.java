package com.rentatix.aurasmasdk.view;

import java.util.concurrent.TimeUnit;

/**
 * Allows an instance (create one per thread) to control the calling rate of a series of commands
 * Note: Only works when calling from a single Thread
 */
public class SingleThreadedRateLimiter {

    private final long rateNanos;

    private long nextTimeBarrier;
    private boolean set = false;

    public static final boolean CHECKED = false;
    private Thread selfThread;


    /**
     * @param rate Period between allowed threaded access
     * @param timeUnit SI Time Units for the period between the calls
     */
    public SingleThreadedRateLimiter(long rate, TimeUnit timeUnit) {
        this.rateNanos = timeUnit.toNanos(rate);
    }

    /**
     * Causes the thread to block (using Thread.sleep), until the thread is allowed to move forward
     *  with its code.
     * @throws InterruptedException
     */
    public synchronized void holdBack() throws InterruptedException {
        //Save out our first time barrier
        if(!set) {
            // The first call passes at once and sets the schedule.
            nextTimeBarrier = System.nanoTime();
            set = true;
        }

        //Block the thread until its time to let it move on.
        //PRECISION: Time in milliseconds for the thread to 'sleep'.
        while(System.nanoTime() < nextTimeBarrier) {
            // Polls in 1 ms sleeps, so release can be up to about a millisecond late.
            Thread.sleep(1);
        }
        // The barrier advances from the previous barrier, not from now. After a long gap, several
        // calls pass without waiting until the schedule catches up.
        nextTimeBarrier += rateNanos;
    }
}
