/*
 * Holds cache lifetimes in milliseconds; ThumbnailCacheObject adds THUMBNAIL_CACHE_TIME to the
 * current time to set its expiry.
 */
package com.rentatix.aurasmasdk.util.db;

public class CachingPeriods {

    public static final long AURA_CACHE_TIME = 60 * 60 * 1000;
    public static final long CACHED_AURAS_CACHE_TIME = 60 * 60 * 1000;
    public static final long CHANNEL_CACHE_TIME = 60 * 60 * 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; every other period is 3,600,000 ms, one hour.
     */
    public static final long CLOUD_AURAS_CACHE_TIME = 24 * 60 * 60 * 1000;
    public static final long OVERLAY_CACHE_TIME = 60 * 60 * 1000;
    public static final long OWNER_CACHE_TIME = 60 * 60 * 1000;
    public static final long THUMBNAIL_CACHE_TIME = 60 * 60 * 1000;
    public static final long TRIGGER_CACHE_TIME = 60 * 60 * 1000;
}
