package com.talbemex.dms.internal.scheduler;

import android.os.SystemClock;

import com.talbemex.dms.readers.BaseReader;

/**
 * Frame dropping for one reader. Under Streaming_Managed, a read that takes longer than its expected duration runs up
 * a debt of time, and the following frames are dropped until the dropped frames' durations have paid it off, so a
 * slow reader keeps up with the camera. The other strategies read every frame.
 */
public class PerformanceTracker {

    private final String mName;
    private final Scheduler.ReaderType mType;
    private final Scheduler.ReaderPriority mPriority;
    private BaseReader.PerformanceStrategy mStrategy;

    private long mDebtMs = 0;
    private long mReads = 0;
    private long mReadTimeMs = 0;
    private long mDropped = 0;
    private long mDroppedFocusing = 0;

    PerformanceTracker(String name, Scheduler.ReaderType type, BaseReader.PerformanceStrategy strategy,
                       Scheduler.ReaderPriority priority) {
        mName = name;
        mType = type;
        mStrategy = strategy;
        mPriority = priority;
    }

    public synchronized void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mStrategy = strategy;
        mDebtMs = 0;
    }

    public synchronized boolean shouldExecuteRead() {
        return mStrategy != BaseReader.PerformanceStrategy.Streaming_Managed || mDebtMs <= 0;
    }

    /**
     * A frame the reader skipped.
     *
     * @param durationMs The time a read would have taken, paid off the debt.
     * @param freeFrame  False when the frame was skipped because the camera was focusing.
     */
    public synchronized void dropFrame(long durationMs, boolean freeFrame) {
        mDebtMs = Math.max(0, mDebtMs - durationMs);
        if (freeFrame)
            mDropped++;
        else
            mDroppedFocusing++;
    }

    /**
     * A frame that never reached the reader because it was still busy with the last one.
     */
    public void signalFrameDropped(long durationMs, boolean freeFrame) {
        dropFrame(durationMs, freeFrame);
    }

    public TimeEntry startOperation(TimeEntry.TimeEntryType type, long expectedDurationMs) {
        return new TimeEntry(type, expectedDurationMs);
    }

    /**
     * @return The operation's elapsed time in milliseconds.
     */
    public synchronized long endOperation(TimeEntry entry) {
        long elapsed = SystemClock.elapsedRealtime() - entry.mStartMs;
        if (entry.mType == TimeEntry.TimeEntryType.Reading) {
            mReads++;
            mReadTimeMs += elapsed;
            if (entry.mExpectedDurationMs > 0)
                mDebtMs = Math.max(0, mDebtMs + elapsed - entry.mExpectedDurationMs);
        }
        return elapsed;
    }

    synchronized void addPerfData(java.util.Map<String, Object> data) {
        String prefix = mName + "_" + mType + "_" + mPriority + "_";
        data.put(prefix + "Reads", mReads);
        data.put(prefix + "AverageReadMs", mReads > 0 ? mReadTimeMs / mReads : 0);
        data.put(prefix + "Dropped", mDropped);
        data.put(prefix + "DroppedFocusing", mDroppedFocusing);
    }
}
