package com.hp.linkreadersdk.widget;

/**
 * Measures the time between start() and stop(); before stop() it measures up to now.
 */
public class Timer {
    private long startNanos = System.nanoTime();
    private long stopNanos = -1;

    public void start() {
        startNanos = System.nanoTime();
        stopNanos = -1;
    }

    public void stop() {
        stopNanos = System.nanoTime();
    }

    public long getIntervalInNano() {
        return (stopNanos < 0 ? System.nanoTime() : stopNanos) - startNanos;
    }

    public long getIntervalInMilli() {
        return getIntervalInNano() / 1000000;
    }
}
