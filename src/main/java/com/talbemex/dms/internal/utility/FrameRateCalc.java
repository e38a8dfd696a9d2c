package com.talbemex.dms.internal.utility;

import android.os.SystemClock;
import android.util.Log;

/**
 * A simple frame-rate calculator. Every second, writes the frames-per-second rate to the Android log.
 * Call @{link #signalEvent} to increment the frame count. Call @{link #reset()} if the rate changes (for example, if
 * the frame size changes upon camera restart).
 *
 */
public class FrameRateCalc {
    /**
     * Log messages are tagged with TAG, and mName tells calculators apart within that tag.
     */
    private static final String TAG = "FrameRateCalc";
    private static final long REPORT_INTERVAL = 1000;

    private String mName;
    private long mCount = 0;
    private long mLastReport = 0;
    private long mInterval;

    /**
     * Constructs a frame-rate calculator.
     *
     * @param name A string that identifies this calculator. Included in the @{link #TAG} log entry.
     */
    public FrameRateCalc(String name) {
        mName = name;
        mInterval = REPORT_INTERVAL;
    }

    public void signalEvent() {
        long now = SystemClock.elapsedRealtime();
        // A zero mLastReport means no window has started yet. The first event opens the window,
        // and reset() returns to this state.
        if (mLastReport == 0) {
            mLastReport = now;
        }

        mCount++;
        long interval = now - mLastReport;

        // The window must be strictly longer than one second. For example, 31 events over 1020 ms
        // log 31 / 1.02, about 30.4 FPS.
        if (interval > mInterval) {
            interval = now - mLastReport;
            float rate = mCount/(interval / 1000.0f);
            String msg = "FPS: " + mName + ", " + rate;
            Log.v(TAG, msg);
            mCount = 0;
            mLastReport = now;
        }
    }

    public void reset() {
        mCount = 0;
        mLastReport = 0;
    }
}
