package com.rentatix.aurasmasdk.tracking;

/**
 * Configuration settings that control the tracking of Auras
 */
public class TrackingConfig {
    /**
     * Shared tracking constants; every tracked Aura uses these values.
     */
    public static final double PIXELS_PER_UNIT_LENGTH = 2000.;
    public static final double CAMERA_FX = 660.8;
    public static final double CAMERA_FY = 649.1;
}
