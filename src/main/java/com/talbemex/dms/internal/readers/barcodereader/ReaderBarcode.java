/*
 * Wraps a native barcode decoder as a camera-frame reader. The constructor reads two options,
 * loads the "ImageBarcode" library and calls initialize, which creates the native instance and
 * sends it those options. For each frame it accepts, processImageInternal times a native read of
 * the read region and passes the returned JSON to parseResult, which builds a ReadResult holding
 * the payload and a metadata copy. The region offsets and frame size that processImageInternal
 * stores are what parseResult uses to map location points back to full-frame coordinates.
 * uninitialize frees the native instance and zeroes its handle.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.List;

public class ReaderBarcode extends BaseNativeReader
{
    private static final String TAG = "ReaderBarcode";

    private final static String Decoder_Name = "Barcode";

    /**
     * Symbologies this module can decode: the constructor installs them as the supported list and
     * moduleShouldLoad scans them.
     */
    private static BaseReader.ImageSymbology[] mModuleSymbologies = {
            BaseReader.ImageSymbology.Image_1D_UPCA,
            BaseReader.ImageSymbology.Image_1D_UPCE,
            BaseReader.ImageSymbology.Image_1D_EAN13,
            BaseReader.ImageSymbology.Image_1D_EAN8,
            BaseReader.ImageSymbology.Image_1D_Code39,
            BaseReader.ImageSymbology.Image_1D_Code128,
            BaseReader.ImageSymbology.Image_1D_DataBar,
            BaseReader.ImageSymbology.Image_1D_DataBar_Expanded,
            BaseReader.ImageSymbology.Image_QRCode,
            BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14,
            BaseReader.ImageSymbology.Image_1D_ITF_Variable
    };

    /**
     * Only initialize reads these two fields, so a change made after construction has no effect
     * until initialize runs again.
     */
    private boolean mRequireConsecutive;
    private int mInvertedReadInterval;
    /**
     * Read-region origin and full frame size of the latest processed frame; parseResult must run
     * after processImageInternal sets them for the same frame, or the points are shifted and
     * bounds-checked against the wrong frame.
     */
    private int mOffsetX;
    private int mOffsetY;

    private int mFrameWidth;
    private int mFrameHeight;

    native private long nativeInitialize(int nSymbologyFlags);
    native private void nativeUninitialize(long instance);
    native private String nativeReadImage(long instance, byte[] imageData, int imageWidth, int imageHeight, int imageBpp, int offsetX, int offsetY, int regionWidth, int regionHeight, int pixelFormat, int frameIndex);
    native private void nativeSetOptions(long instance, int invertedReadInterval, boolean requireSequential);
    native private String nativeGetVersion();

    public ReaderBarcode(int supportedSymbologyFlags, ReaderOptions readerOptions, CaptureFormat format, boolean useAsync)
        throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Barcode, supportedSymbologyFlags, readerOptions, format, Scheduler.ReaderPriority.Medium, useAsync);

        mSupportedSymbologies = mModuleSymbologies;

        // The library has to be loaded before initialize makes its first native call.
        System.loadLibrary("ImageBarcode");

        // these options are set at the native level
        mRequireConsecutive = true;

        mInvertedReadInterval = 0;

        if(readerOptions != null)
        {
            String val = readerOptions.getValue("OptionEntry1");

            // only 0 turns off this flag.  Anything else or no setting turns it on (default)
            if(val != null && val.compareTo("0") == 0)
            {
                mRequireConsecutive = false;
            }

            val = readerOptions.getValue("InvertedReadInterval");

            // default is 0
            if(val != null)
            {
                // Integer.valueOf throws NumberFormatException on text that is not a decimal
                // integer, and that unchecked exception leaves the constructor.
                Integer intVal = Integer.valueOf(val);
                if(intVal != null)
                {
                    mInvertedReadInterval = intVal;
                }
            }
        }

        mOffsetX = 0;
        mOffsetY = 0;

        // Must be called after all other initialization
        initialize(16);
    }

    public void initialize(long defaultReadDuration)
    {
        super.initialize(defaultReadDuration);
        // super.initialize runs first; the handle it returns here is passed to every later native
        // call on this reader.
        mInstance = nativeInitialize(mSymbologies);
        nativeSetOptions(mInstance, mInvertedReadInterval, mRequireConsecutive);
    }

    /**
     * Returns true at the first module symbology inside the mask; a mask with none of them,
     * including 0, gives false.
     */
    public static boolean moduleShouldLoad(int symbologies)
    {
        boolean retVal = false;

        for(BaseReader.ImageSymbology s : mModuleSymbologies)
        {
            if(s.withinMask(symbologies))
            {
                retVal = true;
                break;
            }
        }

        return retVal;
    }


    public void uninitialize()
    {
        super.uninitialize();
        // The handle is zeroed after freeing, so any read that follows needs initialize to run
        // again.
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    protected ReadResult processImageInternal(byte[] buffer, int width, int height, int bpp, int frameIndex, boolean forceRead)
    {
        ReadResult retVal = null;

        // initialize camera info if necessary
        if (!mCameraInfoInitialized) {
            initializedCameraInfo();
        }

        // Metadata is reset on every call, including frames that are skipped and return null.
        mMetadata.clear(false);

        // forceRead makes the frame be read even when shouldProcessFrame declines it.
        if(shouldProcessFrame() || forceRead)
        {
            TimeEntry entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

            mFrameProcessed = true;

            mMetadata.setValue("FrameNumber", frameIndex);

            mFrameWidth = width;
            mFrameHeight = height;
            // The native side reads only the region starting at these offsets, so the points it
            // reports are relative to that region.
            mOffsetX = getReadRegionOffsetX(width);
            mOffsetY = getReadRegionOffsetY(height);
            getReadRegionWidth(width);
            getReadRegionHeight(height);

            String retJsonResult = nativeReadImage(mInstance, buffer, width, height, bpp, mOffsetX, mOffsetY, getReadRegionWidth(width), getReadRegionHeight(height), PixelFormatToCore(mCaptureFormat), frameIndex);

            // The Reading timing covers only the native call; JSON parsing below is timed
            // separately as Buffering.
            long discoveryExecutionTime = mPerformanceTracker.endOperation(entry);

            if(mEnableExtendedDataLogging)
            {
                mMetadata.setValue("Elapsed_Barcode", discoveryExecutionTime);
            }

            entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

            retVal = parseResult(retJsonResult);

            mPerformanceTracker.endOperation(entry);
        }

        return retVal;
    }

    private ReadResult parseResult(String jsonBarcodeStr)
    {
        ReadResult retVal = null;

        // Null is returned for a null string, JSON that fails to parse, no barcode found, or
        // missing barcode data.
        if(jsonBarcodeStr != null)
        {
            NativeQRBarData nativeData = new NativeQRBarData();
            if(nativeData.parseJson(jsonBarcodeStr) && nativeData.foundBarcode())
            {
                BarcodeLocation loc = nativeData.getLocation();

                QRBarResult barData = nativeData.getBarcodeData();

                if(barData != null)
                {
                    PayloadBarcode pld = new PayloadBarcode(barData);

                    Payload payload = new Payload(pld.getCpmPath());

                    mMetadata.setValue("Decode_Barcode", payload.getPayloadString());

                    if(loc != null && mEnableExtendedDataLogging)
                    {
                        List<Point> barcodePoints = loc.getPoints();

                        if(barcodePoints != null)
                        {
                            // Example: with offsets (100, 50), a region point (10, 20) becomes
                            // (110, 70) in full-frame coordinates.
                            if(mOffsetX != 0 || mOffsetY != 0)
                            {
                                //need to offset back to resulting frame that we store
                                for(Point pt : barcodePoints)
                                {
                                    pt.offset(mOffsetX, mOffsetY);
                                }
                            }

                            // check to see at least one of the points is within this buffer
                            boolean isOK = false;
                            // Location is stored only if at least one point lies inside the frame;
                            // for a 640x480 frame, (110, 70) qualifies and (700, 70) does not.
                            for(Point pt : barcodePoints)
                            {
                                if(pt.x >= 0 && pt.x < mFrameWidth && pt.y >= 0 && pt.y < mFrameHeight)
                                {
                                    isOK = true;
                                    break;
                                }
                            }
                            if(isOK)
                            {
                                mMetadata.setValue("BarcodeLocation", barcodePoints);
                            }
                            else
                            {
                                Log.i(TAG, "BC: no location pts within frame");
                            }
                        }
                    }

                    retVal = new ReadResult(payload, mMetadata.copy(), true);
                }
            }
        }

        return retVal;
    }
}
