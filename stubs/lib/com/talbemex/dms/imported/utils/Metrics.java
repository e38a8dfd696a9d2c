/*
 * Stand-in for the reader library's metrics reporting ("check-in"). The metrics server and its protocol are not in
 * the code, so nothing is sent: the reports are counted and logged on this machine.
 */
package com.talbemex.dms.imported.utils;

import android.util.Log;

import com.talbemex.dms.payload.Payload;

public class Metrics {
    private static final String TAG = "Metrics";
    private static final Metrics mInstance = new Metrics();
    private static boolean mEnabled = true;

    private int mReadCount = 0;

    public static Metrics getInstance() {
        return mInstance;
    }

    public static void enableMetricReporting(boolean enabled) {
        mEnabled = enabled;
    }

    public void reportOneTimeAppMetrics() {
        if (mEnabled)
            Log.d(TAG, "app metrics reported");
    }

    public synchronized void reportReadMetric(Payload payload) {
        if (mEnabled) {
            mReadCount++;
            Log.d(TAG, "read " + mReadCount + ": " + payload.getSymbology().getName());
        }
    }
}
