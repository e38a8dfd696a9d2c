/*
 * Wraps a native reader for the Talbemex and SmartLabel symbologies. The constructor picks a
 * WatermarkReadType from the two symbology flags, lets the "OptionEntry8" option override it,
 * reads the distance flag, loads the "ImageWatermark" library and calls initialize, which passes
 * these settings to native code. processImageInternal times a native read of the whole frame and
 * keeps that time in mExecutionTime for parseResult. parseResult reads fixed keys from the
 * returned JSON into a Payload and metadata, and returns null when nothing was read or parsing
 * fails.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native reader for the Talbemex and SmartLabel symbologies. The read mode is fixed at
 * construction and passed to the native side in initialize().
 */
public class ReaderCpm extends BaseNativeReader
{

    private static final String TAG = "ReaderCpm";
    private final static String Decoder_Name = "ImageTalbemex";
    private final static String SmartLabel_Name = "SmartLabel";
    private static BaseReader.ImageSymbology[] mModuleSymbologies = {
            BaseReader.ImageSymbology.Image_Talbemex,
            BaseReader.ImageSymbology.Image_SmartLabel
    };

    /**
     * Set from the "ExtendedReadRange" option and passed to native code only when initialize runs.
     */
    private boolean mDistanceReading = false;
    private boolean mReadWM;
    private long mExecutionTime;

    /**
     * Native code receives this type as its ordinal, so reordering or inserting constants changes
     * the value it is sent.
     */
    private enum WatermarkReadType
    {
        WmAndIcon,
        WmAndIconAlways,
        WmOnly,
        IconOnly
    }

    private WatermarkReadType mReadType;

    native private long nativeInitialize(int nSymbologyFlags, int nPixelFormat, int eWatermarkReadType, boolean distanceReading);
    native private void nativeUninitialize(long instance);
    native private String nativeReadImage(long instance, byte[] imageData, int imageWidth, int imageHeight, int imageBpp, int pixelFormat, int frameIndex);
    native private String nativeGetVersion();

    public ReaderCpm(int supportedSymbologyFlags, ReaderOptions readerOptions, CaptureFormat format, boolean useAsync)
        throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Talbemex, supportedSymbologyFlags, readerOptions, format, Scheduler.ReaderPriority.Medium, useAsync);

        mSupportedSymbologies = mModuleSymbologies;

        // Example: a mask holding only the SmartLabel flag gives bReadAll false and bReadIcon
        // true.
        boolean bReadAll = BaseReader.ImageSymbology.Image_Talbemex.withinMask(supportedSymbologyFlags);
        boolean bReadIcon = BaseReader.ImageSymbology.Image_SmartLabel.withinMask(supportedSymbologyFlags);

       // Only the Talbemex flag sets this. When it is false, parseResult turns every non-zero read
       // into no result.
       mReadWM = bReadAll;

        // Talbemex alone maps to WmOnly; Talbemex with SmartLabel, or SmartLabel alone, map to
        // WmAndIcon.
        if(bReadAll)
        {
            if(bReadIcon)
            {
                // both are "set"
                mReadType = WatermarkReadType.WmAndIcon;
            }
            else
            {
                // just watermark
                mReadType = WatermarkReadType.WmOnly;
            }
        }
        else
        {
            // only the icon flag can be set here
            if(bReadIcon)
            {
                mReadType = WatermarkReadType.WmAndIcon;
            }
            else
            {
                // Neither flag is in the mask, so there is nothing for this reader to read.
                throw new ReaderException("Unknown combination of read parameters");
            }

        }

        // A recognised option value replaces the type chosen from the flags whatever that was; any
        // other value throws.
        if(readerOptions != null)
        {
            String val = readerOptions.getValue("OptionEntry8");

            if(val != null)
            {
                switch (val)
                {
                    case "OptionValue1":
                        // default setting
                        mReadType = WatermarkReadType.WmAndIcon;
                        break;
                    case "OptionValue2":
                        mReadType = WatermarkReadType.WmAndIconAlways;
                        break;
                    case "OptionValue3":
                        mReadType = WatermarkReadType.WmOnly;
                        break;
                    case "OptionValue4":
                        mReadType = WatermarkReadType.IconOnly;
                        break;
                    default:
                        // don't know
                        throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
                }
            }
        }

        if(readerOptions != null)
        {
            String val = readerOptions.getValue("ExtendedReadRange");

            if(val != null)
            {
                // Example: "1" and "10" both turn distance reading on, while "0" turns it off.
                mDistanceReading = val.contains("1");
            }
        }

        // Must be loaded before initialize makes the first native call.
        System.loadLibrary("ImageWatermark");

        // Must be called after all other initialization
        initialize(16);
    }

    public void initialize(long defaultReadDuration)
    {
        super.initialize(defaultReadDuration);
        // The pixel format, read type and distance flag are fixed for the life of this native
        // instance.
        mInstance = nativeInitialize(mSymbologies, PixelFormatToCore(mCaptureFormat), mReadType.ordinal(), mDistanceReading);
    }

    public void uninitialize()
    {
        super.uninitialize();
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    /**
     * Returns true at the first module symbology inside the mask, and false when the mask holds
     * neither.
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


    protected ReadResult processImageInternal(byte[] buffer, int width, int height, int bpp, int frameIndex, boolean forceRead)
    {
        ReadResult retVal = null;

        // Metadata is reset on every call, including frames that are skipped and return null.
        mMetadata.clear(false);

        if(shouldProcessFrame() || forceRead)
        {
            TimeEntry entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

            mFrameProcessed = true;

            mMetadata.setValue("FrameNumber", frameIndex);

            // Unlike the barcode reader, no read region is passed, so the whole frame is read.
            String retJsonResult = nativeReadImage(mInstance, buffer, width, height, bpp, PixelFormatToCore(mCaptureFormat), frameIndex);

            // Kept in a field because parseResult logs it separately from this call.
            mExecutionTime = mPerformanceTracker.endOperation(entry);

            if(mEnableExtendedDataLogging)
            {
                mMetadata.setValue("Elapsed_ImageTalbemex", mExecutionTime);
            }

            entry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

            retVal = parseResult(retJsonResult);

            mPerformanceTracker.endOperation(entry);
        }

        return retVal;
    }

    private ReadResult parseResult(String jsonStr)
    {
        // if extended data logging is on, the execution time is always added to the metadata
        if(mEnableExtendedDataLogging)
        {
            // Written before the null and result checks, so it is present even when no result is
            // returned.
            mMetadata.setValue("LogoExecutionTime", Long.toString(mExecutionTime));
        }

        ReadResult retVal = null;

        if(jsonStr != null)
        {
            JSONObject watermarkNativeRes;

            try
            {
                watermarkNativeRes = new JSONObject(jsonStr);

                int readResult = watermarkNativeRes.getInt("eCoreReadResult");

                // Example: with only the SmartLabel flag set, mReadWM is false and a native result
                // of 2 is turned into 0 here.
                if(readResult != 0)
                {
                    if(!mReadWM)
                    {
                        readResult = 0; //no read result
                        Log.d(TAG, "CPM: Found watermark without icon, discarding");
                    }
                }

                // A result of 0 means nothing was read and null is returned.
                if(readResult != 0)
                {
                    String path = watermarkNativeRes.getString("strPayloadPath");

                    Payload payload = new Payload(path);

                    mMetadata.setValue("Reader", watermarkNativeRes.getString("eCategory"));

                    mMetadata.setValue("Decode_ImageTalbemex", payload.getPayloadString());

                    // Both decode keys get the same payload string, whichever symbology matched.
                    mMetadata.setValue("Decode_SmartLabel", payload.getPayloadString());

                    mMetadata.setValue("ImageTalbemexFrameNumber", watermarkNativeRes.getInt("nFrameIndex"));

                    // "meta_fineScale" is also written as "ImageTalbemex_FineScale" when extended
                    // logging is on.
                    mMetadata.setValue("ImageTalbemex_Scale", watermarkNativeRes.getDouble("meta_fineScale"));

                    mMetadata.setValue("ImageTalbemex_Rotation", watermarkNativeRes.getDouble("meta_rotationDegrees"));

                    if(mEnableExtendedDataLogging)
                    {
                        // getInt and getDouble throw JSONException if a key is missing, which
                        // loses the whole result even after a successful read.
                        mMetadata.setValue("ImageTalbemex_PayloadId", watermarkNativeRes.getInt("meta_payloadId"));
                        mMetadata.setValue("ImageTalbemex_SignalStrength", watermarkNativeRes.getInt("meta_relativeSignalStrength"));
                        mMetadata.setValue("ImageTalbemex_MessageCorrelation", watermarkNativeRes.getInt("meta_messageCorrelation"));

                        mMetadata.setValue("ImageTalbemex_CenterX", watermarkNativeRes.getInt("meta_centerX"));
                        mMetadata.setValue("ImageTalbemex_CenterY", watermarkNativeRes.getInt("meta_centerY"));
                        mMetadata.setValue("ImageTalbemex_FineScale", watermarkNativeRes.getDouble("meta_fineScale"));
                        mMetadata.setValue("ImageTalbemex_CoarseScale", watermarkNativeRes.getInt("meta_coarseScale"));
                        mMetadata.setValue("ImageTalbemex_FineLocationX", watermarkNativeRes.getInt("meta_fineLocationX"));
                        mMetadata.setValue("ImageTalbemex_FineLocationY", watermarkNativeRes.getInt("meta_fineLocationY"));
                        mMetadata.setValue("ImageTalbemex_TimeToReadMicroseconds", watermarkNativeRes.getInt("meta_timeToReadMicroseconds"));
                    }

                    retVal = new ReadResult(payload, mMetadata.copy(), true);
                }
            }
            catch(JSONException e)
            {
                // A parse failure is only logged, and null is returned as if nothing had been
                // read.
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Invalid JSON data returned from the image native detector");
            }
        }

        return retVal;
    }
}
