package com.rentatix.rentatix.application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Where the content of an aura stands on this device, and the channels whose auras the device tracks for the
 * user (those of the user's recent auras: the channels they own or follow).
 */
public final class ContentTracker {

    private static volatile Set<String> trackedChannels = Collections.emptySet();

    public static void setTracked(Set<String> channelIds) {
        trackedChannels = Collections.unmodifiableSet(new HashSet<String>(channelIds));
    }

    public static boolean isTracked(String channelId) {
        return trackedChannels.contains(channelId);
    }

    public enum CONTENT_STATUS {
        CACHED,
        DOWNLOADING,
        DOWNLOADING_PROGRESS,
        SSM,
        UNSUBSRIBED_OR_UNKNOWN,
        IRRELEVANT
    }
}
