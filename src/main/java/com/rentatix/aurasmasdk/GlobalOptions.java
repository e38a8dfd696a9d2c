package com.rentatix.aurasmasdk;

import android.content.SharedPreferences;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Detection and download options, which can be stored in and restored from shared preferences.
 */
@KeepBasicSDK
public final class GlobalOptions {
    /**
     * Defaults: visual detection, code detection and GPS start on; pre-downloading, audio,
     * geographic and LinkReader detection start off. getFromSharedPrefs uses the same values as
     * fallbacks for missing keys, so the two must change together.
     */
    private boolean disablePreDownloadingOverlayData;
    private boolean useVisualDetection = true;
    private boolean useCodeDetection = true;
    private boolean useAudioDetection;
    private boolean useGeoDetection;
    private boolean useLinkReaderDetection;
    private boolean useGPS = true;

    /**
     * These key names are stored on the device; renaming one makes values saved earlier read back
     * as their defaults.
     */
    private static final String DISABLE_PREDOWNLOAD_KEY = "disablePreDownloadingOverlayData";
    private static final String USE_VISUAL_DETECTION_KEY = "useVisualDetection";
    private static final String USE_CODE_DETECTION_KEY = "useCodeDetection";
    private static final String USE_AUDIO_DETECTION_KEY = "useAudioDetection";
    private static final String USE_GEO_DETECTION_KEY = "useGeoDetection";
    private static final String USE_LINK_READER_DETECTION_KEY = "useLinkReaderDetection";
    private static final String USE_GPS_KEY = "useGPS";

    /**
     * This function disables the pre-downloading of all overlay and video data.
     */
    @KeepBasicSDK
    public void disablePreDownloadingOverlayData() {
        // Each setter only moves an option away from its default and no method moves it back, so
        // restoring defaults takes a new instance.
        disablePreDownloadingOverlayData = true;
    }

    /**
     * This function returns what pre-downloading setting the user has set, either that
     * pre-downloading is enabled or disabled
     *
      * @return true if pre-downloading has been disabled, otherwise false
    */
    @KeepBasicSDK
    public boolean hasDisabledPreDownloadingOverlayData() {
        return disablePreDownloadingOverlayData;
    }
    
    /**
     * Disables the Rentatix SDK's use of Visual Detection methods.
     */
    @KeepBasicSDK
    public void disableVisualDetection() {
        useVisualDetection = false;
    }

    /**
     * Check if the Rentatix SDK's detector will use Visual Detectors.
     *
     * @return true if the Rentatix SDK's detector will use Visual Detectors
     * @see #disableVisualDetection()
     */
    @KeepBasicSDK
    public boolean willRunVisualDetection() {
        return useVisualDetection;
    }

    /**
     * Disables the Rentatix SDK's use of Code Detection methods.
     */
    @KeepBasicSDK
    public void disableCodeDetection() {
        useCodeDetection = false;
    }

    /**
     * Check if the Rentatix SDK's detector will use Code Detectors.
     *
     * @return true if the Rentatix SDK's detector will use Code Detectors
     * @see #disableCodeDetection()
     */
    @KeepBasicSDK
    public boolean willRunCodeDetection() {
        return useCodeDetection;
    }

    /**
     * Enables the Rentatix SDK's use of Audio Detection methods.
     * 
     */
    public void enableAudioDetection() {
        useAudioDetection = true;
    }

    /**
     * Check if the Rentatix SDK's detector will use Audio Detectors.
     *
     * @return true if the Rentatix SDK's detector will use Audio Detectors
     * @see #enableAudioDetection()
     */
    public boolean willRunAudioDetection() {
        return useAudioDetection;
    }

    /**
     * Enables the Rentatix SDK's use of Geographic Detection methods.
     * 
     */
    @KeepBasicSDK
    public void enableGeographicDetection() {
        useGeoDetection = true;
    }

    /**
     * Check if the Rentatix SDK's detector will use Geographic Detectors.
     *
     * @return true if the Rentatix SDK's detector will use Geographic Detectors
     * @see #enableGeographicDetection()
     */
    @KeepBasicSDK
    public boolean willRunGeographicDetection() {
        return useGeoDetection;
    }

    /**
     * Enables the Rentatix SDK's use of LinkReader Detection methods.
     *
     */
    @KeepBasicSDK
    public void enableLinkReaderDetection() {
        useLinkReaderDetection = true;
    }

    /**
     * Check if the Rentatix SDK's detector will use LinkReader Detectors.
     *
     * @return true if the Rentatix SDK's detector will use LinkReader Detectors
     * @see #enableLinkReaderDetection()
     */
    @KeepBasicSDK
    public boolean willRunLinkReaderDetection() {
        return useLinkReaderDetection;
    }

    /**
     * Disables the Rentatix SDK's use of the GPS.
     *
     */
    @KeepBasicSDK
    public void disableGPS() {
        useGPS = false;
    }

    /**
     * Check if the Rentatix SDK's use of the GPS enabled.
     *
     * @return true if the Rentatix SDK's can use the GPS
     * @see #disableGPS()
     */
    @KeepBasicSDK
    public boolean shouldUseGPS() {
        return useGPS;
    }

    /**
     * Writes all seven options, including those still at their defaults. Nothing is committed
     * here; the caller must commit or apply the editor.
     */
    public void writeToSharedPrefs(SharedPreferences.Editor sharedPrefsEditor) {
        sharedPrefsEditor.putBoolean(DISABLE_PREDOWNLOAD_KEY, disablePreDownloadingOverlayData);
        sharedPrefsEditor.putBoolean(USE_VISUAL_DETECTION_KEY, useVisualDetection);
        sharedPrefsEditor.putBoolean(USE_CODE_DETECTION_KEY, useCodeDetection);
        sharedPrefsEditor.putBoolean(USE_AUDIO_DETECTION_KEY, useAudioDetection);
        sharedPrefsEditor.putBoolean(USE_GEO_DETECTION_KEY, useGeoDetection);
        sharedPrefsEditor.putBoolean(USE_LINK_READER_DETECTION_KEY, useLinkReaderDetection);
        sharedPrefsEditor.putBoolean(USE_GPS_KEY, useGPS);
    }

    /**
     * Removes only this class's keys, so other entries in the same preferences stay. The caller
     * commits the editor.
     */
    public static void clearFromSharedPrefs(SharedPreferences.Editor sharedPrefsEditor) {
        sharedPrefsEditor.remove(DISABLE_PREDOWNLOAD_KEY);
        sharedPrefsEditor.remove(USE_VISUAL_DETECTION_KEY);
        sharedPrefsEditor.remove(USE_CODE_DETECTION_KEY);
        sharedPrefsEditor.remove(USE_AUDIO_DETECTION_KEY);
        sharedPrefsEditor.remove(USE_GEO_DETECTION_KEY);
        sharedPrefsEditor.remove(USE_LINK_READER_DETECTION_KEY);
        sharedPrefsEditor.remove(USE_GPS_KEY);
    }

    /**
     * Starts from a fresh instance with default values, so a missing key leaves that option at its
     * default and empty preferences give the same options as new GlobalOptions().
     */
    public static GlobalOptions getFromSharedPrefs(SharedPreferences sharedPrefs) {
        GlobalOptions globalOptions = new GlobalOptions();

        if (sharedPrefs.getBoolean(DISABLE_PREDOWNLOAD_KEY, false)) {
            globalOptions.disablePreDownloadingOverlayData();
        }
        // Options that default to on are read with true as fallback and disabled only when stored
        // false; options that default to off are read with false and enabled only when stored
        // true.
        if (!sharedPrefs.getBoolean(USE_VISUAL_DETECTION_KEY, true)) {
            globalOptions.disableVisualDetection();
        }
        if (!sharedPrefs.getBoolean(USE_CODE_DETECTION_KEY, true)) {
            globalOptions.disableCodeDetection();
        }
        if (sharedPrefs.getBoolean(USE_AUDIO_DETECTION_KEY, false)) {
            globalOptions.enableAudioDetection();
        }
        if (sharedPrefs.getBoolean(USE_GEO_DETECTION_KEY, false)) {
            globalOptions.enableGeographicDetection();
        }
        if (sharedPrefs.getBoolean(USE_LINK_READER_DETECTION_KEY, false)) {
            globalOptions.enableLinkReaderDetection();
        }
        if (!sharedPrefs.getBoolean(USE_GPS_KEY, true)) {
            globalOptions.disableGPS();
        }
        return globalOptions;
    }
}
