/*
 * Holds one shared Scheduler, created on the first getInstance call. A reader calls registerReader
 * to get its own PerformanceTracker and unregisterReader to drop it. getPerfData walks the
 * registered trackers and merges their counters into one map, whose keys start with each reader's
 * name, type and priority.
 */
package com.talbemex.dms.internal.scheduler;

import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide register of the running native readers, each with its PerformanceTracker, and of their performance
 * figures when scheduler logging is on.
 */
public class Scheduler {

    public enum ReaderType {
        Talbemex,
        Barcode
    }

    public enum ReaderPriority {
        Medium
    }

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static Scheduler mInstance;

    private final List<PerformanceTracker> mTrackers = new ArrayList<>();
    private boolean mLogSchedulerData = false;

    public static synchronized Scheduler getInstance() {
        if (mInstance == null) {
            mInstance = new Scheduler();
        }
        return mInstance;
    }

    public void setLogSchedulerData(boolean enabled) {
        mLogSchedulerData = enabled;
    }

    /**
     * Each call makes a new tracker, even for a name already registered; the caller must keep it
     * to unregister later.
     */
    public synchronized PerformanceTracker registerReader(String name, ReaderType type,
                                                          BaseReader.PerformanceStrategy strategy,
                                                          ReaderPriority priority) {
        PerformanceTracker tracker = new PerformanceTracker(name, type, strategy, priority);
        mTrackers.add(tracker);
        return tracker;
    }

    public synchronized void unregisterReader(PerformanceTracker tracker) {
        // PerformanceTracker has no equals of its own, so this matches by reference; an unknown
        // tracker is ignored.
        mTrackers.remove(tracker);
    }

    /**
     * @return Each registered reader's figures, or null when scheduler logging is off.
     */
    public synchronized Map getPerfData() {
        if (!mLogSchedulerData)
            return null;
        Map<String, Object> data = new HashMap<>();
        for (PerformanceTracker tracker : mTrackers) {
            // Trackers with the same name, type and priority write the same keys, so the later one
            // in registration order overwrites the earlier.
            tracker.addPerfData(data);
        }
        return data;
    }

    /**
     * Private so that getInstance is the only way to obtain a Scheduler.
     */
    private Scheduler() { }
}
