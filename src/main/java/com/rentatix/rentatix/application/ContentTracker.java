package com.rentatix.rentatix.application;

/**
 * Where the content of an aura stands on this device.
 */
public final class ContentTracker {

    public enum CONTENT_STATUS {
        CACHED,
        DOWNLOADING,
        DOWNLOADING_PROGRESS,
        SSM,
        UNSUBSRIBED_OR_UNKNOWN,
        IRRELEVANT
    }
}
