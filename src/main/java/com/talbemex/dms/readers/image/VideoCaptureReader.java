package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.internal.NotificationCompleteListener;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Reader that processes video capture frames with the enabled symbology readers.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class VideoCaptureReader extends BaseCaptureReader {

    // Capture reader that hands each frame to its native readers, blocks until all of them finish
    // with it, and then reports to listeners. It is abstract, so a subclass supplies the frames.
    private static final String TAG = "VideoCaptureReader";

    private List<BaseNativeReader> mReaders = new ArrayList<>();

    private FrameStorage            mFrameStorage;
    private int                     mFrameNumber;
    private CaptureFormat           mFrameFormat;
    private boolean                 mEnableExtendedDataLogging = false;
    private boolean                 mAllowSmallRegions = false;

    // Starts with zero permits. Each reader releases one when it is done with the current frame.
    private Semaphore                mFrameInUse;


    /**
     * Creates a new video reader.
     *
     * @param symbologyMask Mask of symbologies to enable
     * @param options       A collection of options to apply to the reader. May be
     *                      null if no options are desired.
     * @param captureFormat Image format of the frames
     * @throws ReaderException if a bad reader parameter was specified
     */
    public VideoCaptureReader(int symbologyMask, @Nullable ReaderOptions options,
                              @NonNull CaptureFormat captureFormat) throws ReaderException {

        super(symbologyMask, options);

        if (!validateSymbologies(symbologyMask, ReaderType.ImageReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        if (validateSymbologies(symbologyMask, ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        // Image_Talbemex must be in the mask unless OptionEntry4 is set
        if (!ImageSymbology.Image_Talbemex.withinMask(symbologyMask) &&
                !isOptionSet(options, "OptionEntry4", "1"))
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);

        // Initialize counters
        mFrameNumber = 0;
        mFrameFormat = captureFormat;

        if (ReaderCpm.moduleShouldLoad(symbologyMask)) {
            try {
                // True is passed here for the capture-reader mode; still images pass false.
                mReaders.add(new ReaderCpm(symbologyMask, options, captureFormat, true));
            }
            catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e(TAG, "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            }
            catch (ReaderException e) {
                Log.e(TAG, "Invalid reader parameter specified", e);
                throw new ReaderException(e.getMessage());
            }
        }
        if (ReaderBarcode.moduleShouldLoad(symbologyMask)) {
            try {
                mReaders.add(new ReaderBarcode(symbologyMask, options, captureFormat, true));
            }
            catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e(TAG, "Unable to load barcode lib", e);
                uninitializeReaders();
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            }
            catch (ReaderException e) {
                Log.e(TAG, "Invalid reader parameter specified", e);
                uninitializeReaders();
                throw new ReaderException(e.getMessage());
            }
        }
        if (ReaderImageRec.moduleShouldLoad(symbologyMask)) {
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
        }

        // Once a status notification has been delivered, the dictionary it carried is cleared.
        NotificationCompleteListener listener = new NotificationCompleteListener() {
            @Override
            public void onStatusNotifyComplete(final DataDictionary metadata) {
                metadata.clear(true);
            }
        };
        mDetector.setNotificationCompleteListener(listener);

        // Frame storage is a shared instance, and release() resets it.
        mFrameStorage = FrameStorage.getInstance();

        // Without options, extended logging and small regions both stay off, and a missing entry
        // also leaves them off.
        if (options != null) {
            String option = options.getValue("OptionEntry7");
            if (option != null)
                mEnableExtendedDataLogging = option.equals("1");

            option = options.getValue("OptionEntry5");
            if (option != null)
                mAllowSmallRegions = option.equals("1");
        }

        // The semaphore must be given to every reader before the first frame is processed, or the
        // acquire below would never get its permits.
        mFrameInUse = new Semaphore(0);
        for (BaseNativeReader reader: mReaders) {
            reader.setFrameInUseSemphore(mFrameInUse);
        }
    }

    private void uninitializeReaders() {
        for (BaseNativeReader reader: mReaders) {
            reader.uninitialize();
        }
        mReaders.clear();
    }

    // Public Methods

    @Override
    public void release() {
        mActionLock.lock();

        try {
            for (BaseNativeReader reader: mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();

            mFrameStorage.resetStorage();

            super.release();
        }
        finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
        mActionLock.lock();
        try {
            for (BaseNativeReader reader: mReaders) {
                reader.clearCache();
            }
        }
        finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
        for (BaseNativeReader reader: mReaders) {
            reader.setPerformanceStrategy(strategy);
        }
    }

    /**
     * Passes a video frame to all readers, waits for them, then reports read results,
     * errors and metadata to the listeners.
     * <p>
     * The action lock is held over the entire routine.
     *
     * @param frame         Array of data containing a video frame
     * @param width         Width of an image frame
     * @param height        Height of an image frame
     */
    public void processImageFrame(@NonNull byte[] frame, int width, int height) throws ReaderException {
        mActionLock.lock();

        try {
            mMetadata.clear(true);
            // Frame dimensions are stored before any reader sees the frame.
            mFrameStorage.setFrameDimensions(width, height, frame.length, mFrameFormat);

            mFrameNumber++;

            // Hand the new frame to each reader.
            for (BaseNativeReader reader: mReaders) {
                // The return value is ignored here; results are collected after the wait through
                // getReadResult().
                reader.processImage(frame, width, height, width, mFrameNumber, false);
            }

            // Wait for all readers to release the frame; one permit per reader.
            try {
                // Blocks until every reader has released one permit. With no readers, acquire(0)
                // returns at once. If interrupted, the wait still completes and the interrupt
                // status is restored afterwards.
                mFrameInUse.acquire(mReaders.size());
            }
            catch (InterruptedException e) {
                Log.e(TAG, "NRR: Await interrupted", e);
                mFrameInUse.acquireUninterruptibly(mReaders.size());
                Thread.currentThread().interrupt();
            }

            // Collect the individual results.
            ArrayList<ReadResult> readResults = null;
            // OR of the symbology bits of readers that actually processed the frame. Zero marks
            // the frame as dropped.
            int processedSymbologies = 0;
            for (BaseNativeReader reader: mReaders) {
                ReadResult result = reader.getReadResult();
                if (reader.isFrameProcessed())
                    processedSymbologies |= reader.getSymbologies();

                if (result != null) {
                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }
                    result.setIsNewRead(reader.isNewRead(result.getDecodedPayload()));
                    // The caller's frame is attached only when the reader has not already stored
                    // one.
                    if (!result.isFrameStored()) {
                        result.storeImageFrame(frame);
                    }
                    // Result metadata goes into the reader's metadata first, so the merge below
                    // carries it into mMetadata.
                    reader.getMetadata().merge(result.getMetadata());
                    readResults.add(result);
                }
                else if (reader.getLastError() != ReaderError.None) {
                    // An error is reported only when that reader gave no result. It is then
                    // cleared so the same error is not raised again.
                    notifyOfError(reader.getLastError());
                    reader.clearLastError();
                }

                mMetadata.merge(reader.getMetadata());
            }

            if (readResults != null) {
                // Read listeners are called only when at least one reader produced a result.
                notifyOfReadResults(readResults);
            }

            // Record which symbologies processed the frame; none means the frame was dropped.
            mMetadata.setValue("SymbologiesProcessed", processedSymbologies);
            mMetadata.setValue("FrameDropped", (processedSymbologies == 0));

            if (mEnableExtendedDataLogging) {
                Map schedulerData = Scheduler.getInstance().getPerfData();
                if (schedulerData != null) {
                    Set<String> keys = schedulerData.keySet();
                    for (String key : keys) {
                        // Scheduler figures are prefixed with "Scheduler_" so they cannot clash
                        // with other metadata keys.
                        mMetadata.setValue("Scheduler_" + key, schedulerData.get(key));
                    }
                }
            }

            // Notify any observers of performance metadata.
            notifyListeners(mMetadata, true);
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Sets the region of interest for a reader within a image frame
     *
     * @param roi Region of interest based on relative coordinates of the image
     * @return result of operation
     */
    public ReaderError setImageDetectionRegion(RectF roi) {
        ReaderError result;

        if (!isValidRegion(roi, !mAllowSmallRegions)) {
            result = ReaderError.Error_Invalid_Image_Region;
        }
        else {
            for (BaseNativeReader reader: mReaders) {
                reader.setReadRegion(roi);
            }
            result = ReaderError.None;
        }
        return result;
    }
}
