/*
 * Holds list-call options: the bypassCache flag passed on to QueryOptions, prefetch flags, and
 * paging by limit and skip, with the limit capped at 100.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

/**
 * Options for list methods: pre-fetching of objects and thumbnails, and paging with limit and skip.
 */
@KeepFullSDK
public class ListOptions extends QueryOptions {
    private boolean prefetchObjects;
    private boolean prefetchThumbnails;
    private int limit;
    private int skip;

    @KeepFullSDK
    public ListOptions() throws RentatixException {
        // Defaults: no cache bypass, no prefetching, and pages of 10 starting at index 0.
        this(false, false, false, 10, 0);
    }

    @KeepFullSDK
    public ListOptions(boolean bypassCache, boolean prefetchObjects, boolean prefetchThumbnails, int limit, int skip) throws RentatixException {
        super(bypassCache);
        // Goes through setLimit so the constructor enforces the same cap and throws the same
        // error.
        setLimit(limit);
        this.prefetchObjects = prefetchObjects;
        this.prefetchThumbnails = prefetchThumbnails;
        this.skip = skip;
    }

    @KeepFullSDK
    public boolean prefetchObjects() {
        return this.prefetchObjects;
    }

    @KeepFullSDK
    public void setPrefetchObjects(boolean prefetch) {
        this.prefetchObjects = prefetch;
    }

    @KeepFullSDK
    public boolean prefetchThumbnails() {
        return this.prefetchThumbnails;
    }

    @KeepFullSDK
    public void setPrefetchThumbnails(boolean prefetch) {
        this.prefetchThumbnails = prefetch;
    }

    @KeepFullSDK
    public int getLimit() {
        return limit;
    }

    @KeepFullSDK
    public void setLimit(int limit) throws RentatixException {
        // Only the upper bound is checked; 100 is accepted, 101 throws PAGING_LIMIT_TOO_HIGH, and
        // zero or negative values pass.
        if (limit > 100) {
            throw new RentatixException(null, new IllegalArgumentException("limit too high -- must be 100 or less"), RentatixErrorType.PAGING_LIMIT_TOO_HIGH);
        }
        this.limit = limit;
    }

    @KeepFullSDK
    public int getSkip() {
        return skip;
    }

    @KeepFullSDK
    public void setSkip(int skip) {
        // No check here, so a negative skip is stored as given.
        this.skip = skip;
    }
}
