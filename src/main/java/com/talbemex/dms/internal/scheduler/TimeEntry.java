package com.talbemex.dms.internal.scheduler;

import android.os.SystemClock;

/**
 * One timed operation of a reader, started by PerformanceTracker.startOperation and ended by endOperation.
 */
public class TimeEntry {

    public enum TimeEntryType {
        Reading,
        Buffering
    }

    final TimeEntryType mType;
    final long mExpectedDurationMs;
    final long mStartMs;

    TimeEntry(TimeEntryType type, long expectedDurationMs) {
        mType = type;
        mExpectedDurationMs = expectedDurationMs;
        mStartMs = SystemClock.elapsedRealtime();
    }
}
