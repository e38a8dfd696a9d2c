package com.rentatix.rentatix2.analytics;

/**
 * Stand-in for the tracker of the analytics service that the older version reports the use of its screens
 * to; the service is not in the code, so nothing is recorded or sent.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Ends the reporting of the screen.
     */
    public void stop() {
    }
}
