/*
 * Manager is a single shared instance, created on the first getInstance call, that gives out
 * camera settings recommended by a camera-settings knowledge base (KB) held in a CameraOptimizer.
 * Each of the three recommendation methods first runs startKBdownload, which refreshes the KB and
 * then loads it into the optimizer before the optimizer is asked for a result. The ManagerOptions
 * given through setManagerOptions control whether the KB is local, whether metrics are reported
 * and whether scheduler data is logged. Two static methods turn resolver and reader error enums
 * into localized strings through the application context.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.camerasettings.CameraOptimizer;
import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.imported.camerasettings.KBScheduler;
import com.talbemex.dms.imported.resolver.PayloadResolver;
import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;

public class Manager {
    /**
     * Set on the first getInstance call and reused after that, since the private constructor
     * blocks other instances.
     */
    private static Manager mInstance;
    private ManagerOptions mOptions = new ManagerOptions();
    private KBScheduler mKBScheduler = null;
    /**
     * Becomes true only after a Metrics instance was found and the one-time metrics were reported,
     * so the report goes out at most once.
     */
    private boolean     mMetricsReported = false;

    private CameraOptimizer mOptimizer = new CameraOptimizer();

    public static Manager getInstance() {
        if (mInstance == null) {
            mInstance = new Manager();
        }
        return mInstance;
    }

    /**
     * When the KB is not local, a KBScheduler is started on the first call and reset on later
     * calls if no KB has loaded yet. The KB JSON from the options is loaded into the optimizer on
     * every call, whether the KB is local or not.
     */
    private void startKBdownload () {
        if (!mOptions.isCameraKbLocal()) {
            // Creates and starts the scheduler only once, and later calls reuse the same one.
            if (mKBScheduler == null) {
                mKBScheduler = new KBScheduler();
                mKBScheduler.start();
            }

            KBDownload kbDownloader = KBDownload.getInstance();
            // A reset happens only when the last download did not succeed and none is pending, so
            // a download in progress is not restarted.
            if (!kbDownloader.isLastDownloadSuccesful() && // we have not loaded a KB
                    !kbDownloader.isPendingDownload() && // we are not downloading
                    mKBScheduler != null) {
                // Schedule a start to reattempt the download
                mKBScheduler.reset();
            }
        }

        mOptimizer.loadKb(mOptions.getCameraKbJson());
    }
    /**
     * Refreshes the KB, then has the optimizer derive recommended parameters from baseParameters;
     * cameraDevice is not read here.
     */
    public Camera.Parameters getRecommendedCameraParameters(int cameraDevice, Camera.Parameters baseParameters) {
        startKBdownload();
        return mOptimizer.getBestCameraParameters(baseParameters);
    }

    /**
     * The Camera2 form looks up its recommendation by cameraDeviceId and returns it as a String.
     */
    public String getRecommendedCamera2Parameters(int cameraDevice, String cameraDeviceId) {
        startKBdownload();
        return mOptimizer.getBestCamera2Parameters(cameraDeviceId);
    }

    /**
     * Refreshes the KB, then returns the optimizer's recommended resolution; cameraDevice is not
     * passed on.
     */
    public Point getRecommendedResolution(int cameraDevice) {
        startKBdownload();
        return mOptimizer.getRecommendedResolution();
    }

    public String getSdkVersion() {
        return "2.7.2";
    }


    /**
     * Loads the KB from the options only if none is loaded, and does not start or reset the
     * scheduler the way the recommendation methods do.
     */
    public String getCameraSettingsKBVersion() {
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }

        return mOptimizer.getCameraKB().getKBVersion();
    }

    public String getCameraSettingsKBCurrentRuleName() {
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }

        return mOptimizer.getCameraKB().getKBRuleName();
    }

    /**
     * Needs SdkInitProvider's app context to resolve the strings. A constant without a case leaves
     * the result null, and a null errorCode makes the switch throw NullPointerException.
     */
    public static String getDescriptionForErrorCode(PayloadResolver.ResolverError errorCode)  {
        String result = null;
        switch(errorCode) {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Not_Started:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_not_started);
                break;
            case Error_Default_Credentials:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_default_credentials);
                break;
            case Error_Invalid_Credentials:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_bad_credentials);
                break;
            case Error_Network:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_network);
                break;
            case Error_Invalid_Response:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_invalid_response);
                break;
            case Error_Service_Not_Available:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_service_not_available);
                break;
        }

        return result;
    }

    /**
     * Works like the resolver version; the empty default leaves the result null for any reader
     * error not listed.
     */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError errorCode) {
        String result = null;

        switch (errorCode) {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_No_Valid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                break;
            case Error_Invalid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                break;
            case Error_Unsupported_Audio_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                break;
            case Error_Unsupported_Bitmap_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                break;
            case Error_Wrong_Format_Specified:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_wrong_bitmap_format);
                break;
            case Error_Unsupported_Read_Type:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                break;
            case Error_Allocation_Failed:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                break;
            case Error_Missing_Module:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                break;
            case Error_Invalid_Image_Region:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                break;
            case Error_Not_Initialized:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                break;
            case Error_Internal:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
                break;
			default:
		}

        return result;
    }



    /**
     * If Metrics.getInstance returns null, the flag stays false, so a later call tries the report
     * again.
     */
    void checkInWithMotherShip() {
        if (!mMetricsReported) {
            Metrics metrics = Metrics.getInstance();
            if (metrics != null) {
                metrics.reportOneTimeAppMetrics();
                mMetricsReported = true;
            }
        }
    }

    /**
     * The options are parsed first, so the metrics switch and the scheduler logging read the new
     * values. For example, if the parsed options turn check-in off, enableMetricReporting gets
     * false.
     */
    void setManagerOptions (ReaderOptions readerOptions) {
        mOptions.parseOptions(readerOptions);
        // update the metrics reporting
        Metrics.enableMetricReporting(!mOptions.isDisableCheckIn());
        // update the scheduler logging
        Scheduler.getInstance().setLogSchedulerData(mOptions.isLogSchedulerDataEnabled());
    }

    private Manager() { }
}
