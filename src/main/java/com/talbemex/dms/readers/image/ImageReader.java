package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Static image reader.
 * <p>
 * This class performs symbology decoding operations on still image data.
 */
@SuppressWarnings("unused")
public class ImageReader extends BaseReader {

    /**
     * Each read call holds mActionLock for its whole run, so release() cannot clear the readers or
     * the pixel buffer while a frame is being processed.
     */
    private static final String TAG = "ImageReader";

    /**
     * Readers are added in a fixed order, watermark first and then barcode, so results come back
     * in that order.
     */
    private List<BaseNativeReader> mReaders = new ArrayList<>();

    private CaptureFormat   mCaptureFormat = CaptureFormat.YUV420;
    private ByteBuffer      mPixelBuffer;
    private int             mBufferSize;

    private int             mFrameNumber;
    private boolean         mAllowBarcodeBitmapReading = false;
    private boolean         mAllowSmallRegions = false;

    /**
     * Creates a new image reader.
     *
     * @param symbologyMask Mask of symbologies to enable
     * @param options       A collection of options to apply to the reader. May be
     *                      null if no options are desired.
     * @param captureFormat Image format used for reading
     */
    public ImageReader(int symbologyMask, @Nullable ReaderOptions options, @NonNull CaptureFormat captureFormat) throws ReaderException {
        super(symbologyMask, options);

        mCaptureFormat = captureFormat;

        // The mask must name at least one image symbology and no audio symbology.
        if (!validateSymbologies(symbologyMask, ReaderType.ImageReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        if (validateSymbologies(symbologyMask, ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        // Image_Talbemex must be in the mask unless OptionEntry4 is set
        if (!ImageSymbology.Image_Talbemex.withinMask(symbologyMask) &&
                !isOptionSet(options, "OptionEntry4", "1"))
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);

        // Check for barcode bitmap argument
        mAllowBarcodeBitmapReading = isOptionSet(options, "OptionEntry3", "1");
        mAllowSmallRegions = isOptionSet(options, "OptionEntry5", "1");

        // Initialize counters
        mFrameNumber = 0;

        if (ReaderCpm.moduleShouldLoad(symbologyMask)) {
            try {
                // If a native library fails to load, the error becomes a ReaderException and
                // construction stops.
                mReaders.add(new ReaderCpm(symbologyMask, options, mCaptureFormat, false));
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
                mReaders.add(new ReaderBarcode(symbologyMask, options, mCaptureFormat, false));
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
            // Image recognition is never added to mReaders; asking for it only logs an error.
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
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
            // The next processBitmap call allocates a new buffer.
            mPixelBuffer = null;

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
     * Processes a still image frame for any symbologies of interest
     * in the data. The nature of the processing and result will vary
     * based on the symbology type. The caller must only pass in YUV
     * data if ImageReader is initialized for YUV reading. The latest
     * metadata is available via {@link #getMetadata()}.
     *
     * @param frame         Array of data containing a video frame
     * @param width         Width of an image frame
     * @param height        Height of an image frame
     * @return a list of processed reads, null if nothing was read
     */
    public List<ReadResult> processImageFrame(@NonNull byte[] frame, int width, int height) throws ReaderException {
        mActionLock.lock();
        List<ReadResult> readResults = null;

        try {
            mFrameNumber++;
            // Metadata is reset for every frame and then rebuilt from each reader, so
            // getMetadata() only reflects the last frame.
            mMetadata.clear(true);
            for (BaseNativeReader reader: mReaders) {
                reader.setCaptureFormat(mCaptureFormat);
                // Row stride is passed as width, so rows must be packed with no padding. The final
                // false marks this as frame data, not a bitmap.
                ReadResult result = reader.processImage(frame, width, height, width, mFrameNumber, false);
                if (result != null) {
                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }
                    // Metrics are reported for every read, repeats included. The new-read flag is
                    // carried on a copied result.
                    ReadResult newResult = new ReadResult(result, reader.isNewRead(result.getDecodedPayload()));
                    Metrics metrics = Metrics.getInstance();
                    metrics.reportReadMetric(result.getDecodedPayload());
                    readResults.add(newResult);
                }

                mMetadata.merge(reader.getMetadata());
            }
        }
        finally {
            mActionLock.unlock();
        }

        // Null, not an empty list, means nothing was read.
        return readResults;
    }

    public List<ReadResult> processBitmap(@NonNull Bitmap bitmap) throws ReaderException {
        mActionLock.lock();
        List<ReadResult> readResults = null;

        try {
            // The counter advances even when the checks below throw.
            mFrameNumber++;

            // Validate the bitmap.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);

            // Validate the symbology type
            if (mCaptureFormat != CaptureFormat.ARGB8888)
                throw new ReaderException(R.string.error_dms_reader_image_wrong_bitmap_format);
            // Symbologies in this mask are accepted for bitmaps only when OptionEntry3 is "1".
            if ((mSymbologyMask & 0x180ff0) != 0
                    && !mAllowBarcodeBitmapReading)
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);

            mMetadata.clear(true);
            int bufferLength = bitmap.getByteCount();
            // The buffer only grows and is reused while it is large enough. For example, a 640x480
            // ARGB_8888 bitmap needs 640*480*4 = 1,228,800 bytes.
            if (mPixelBuffer == null || mBufferSize < bufferLength) {
                mPixelBuffer = null;
                mBufferSize = bufferLength;
                mPixelBuffer = ByteBuffer.allocate(mBufferSize);
            }

            if (mPixelBuffer == null)
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);

            try {
                // copyPixelsToBuffer writes from the current position and advances it, so rewind
                // first to fill from byte 0.
                mPixelBuffer.rewind();
                bitmap.copyPixelsToBuffer(mPixelBuffer);
            }
            catch(Exception e) {
                e.printStackTrace();
                throw new ReaderException(e.getMessage());
            }

            for (BaseNativeReader reader: mReaders) {
                // Row stride comes from getRowBytes, and true marks bitmap input.
                ReadResult result = reader.processImage(mPixelBuffer.array(),
                                                              bitmap.getWidth(), bitmap.getHeight(),
                                                              bitmap.getRowBytes(), mFrameNumber, true);
                if (result != null) {
                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }
                    // Unlike processImageFrame, the reader's own result object is updated in
                    // place.
                    result.setIsNewRead(reader.isNewRead(result.getDecodedPayload()));
                    readResults.add(result);
                }

                mMetadata.merge(reader.getMetadata());
            }
        }
        finally {
            mActionLock.unlock();
        }

        return readResults;
    }

    /**
     * Retrieves the latest meta-data available from processing a frame of data.
     *
     * @return the updated DataDictionary containing the latest meta-data
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    /**
     * Sets the region of interest for a reader within a image frame
     *
     * @param roi Region of interest based on relative coordinates of the image
     * @return result of operation
     */
    public ReaderError setImageDetectionRegion(RectF roi) {
        ReaderError result;

        // Regions below the minimum size are rejected unless OptionEntry5 is "1".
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
