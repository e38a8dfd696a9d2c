/*
 * Keeps a growable set of labelled float counters as two parallel lists, where the index returned
 * by addLogger names the same slot in both. Every value starts at zero and is changed only through
 * that index. listNames and listValues walk the lists in the same order, so their comma-separated
 * outputs line up as a header row and a data row.
 */
package com.talbemex.dms.internal.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a named float value for each of an arbitrary number of loggers, e.g. to count
 * events or accumulate timings.
 *
 */
public class LoggingSet {
    /**
     * Same length and order as mLabels, because addLogger appends to both lists together.
     */
    private List<Float> mTimes;
    private List<String> mLabels;

    public LoggingSet() {
        mTimes = new ArrayList<>();
        mLabels = new ArrayList<>();
    }

    public int addLogger(String label) {
        // The index is the current size, so add(ii, ...) appends: the first logger gets 0, the
        // second 1.
        int ii = mLabels.size();
        mLabels.add(ii, label);
        mTimes.add(ii, 0f);
        return ii;
    }

    public String listNames() {
        StringBuilder sb = new StringBuilder();
        for (String name : mLabels) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    public String listValues() {
        StringBuilder sb = new StringBuilder();
        for (Float value : mTimes) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            // Locale.US keeps '.' as the decimal mark, so commas only separate values; 1.5f prints
            // as "1.50".
            sb.append(String.format(Locale.US, "%.2f", value));
        }
        return sb.toString();
    }

    public void clearValue(int ii) {
        mTimes.set(ii, 0f);
    }

    public void addToValue(int ii, float inc) {
        float f = mTimes.get(ii);
        mTimes.set(ii, f + inc);
    }

    public void setValue(int ii, float val) {
        mTimes.set(ii, val);
    }

    public float getValue(int ii) {
        return mTimes.get(ii);
    }
}
