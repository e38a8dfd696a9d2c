package com.rentatix.rentatix.application;

/**
 * What the older version offers, for the whole process: the AR view's buttons and tooltips, the organizer and
 * its tabs, the first-time guide. Everything is on by default; sdkMode is for an app that embeds the
 * older version and asks for its own tracking screen.
 */
public final class FeatureFlags {

    public static boolean sdkMode = false;
    public static boolean firstTimeGuideEnabled = true;
    public static boolean organizerEnabled = true;
    /** The organizer opens when the AR view would, and closing the AR view goes back to it. */
    public static boolean organizerIsHome = false;
    /** Back in the organizer finishes it with RESULT_OK. */
    public static boolean finishWithResultOnBack = false;
    public static boolean createEnabled = true;
    public static boolean findEnabled = true;
    public static boolean myAurasEnabled = true;
    public static boolean tooltipsEnabled = true;
    public static boolean socialEnabled = true;
    public static boolean torchEnabled = true;
    /** Whether the AR view runs in portrait; it sets this from its requested orientation. */
    public static boolean portrait = false;

    private FeatureFlags() {
    }
}
