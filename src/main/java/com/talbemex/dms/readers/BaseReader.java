/*
 * Defines the symbology catalogue and the state shared by readers. Three enums give each supported
 * code a name and a distinct power-of-two id, and buildSymbologyMask sums the chosen ids into the
 * single int mask that the constructor stores. The constructor also takes the application context
 * from SdkInitProvider, creates an empty metadata dictionary and a fair action lock, and hands any
 * non-null options to the Manager singleton before checking in with it. Subclasses then use
 * validateSymbologies to confirm their mask holds at least one code of their reader type,
 * isOptionSet and isOptionPresent to read options, and isValidRegion to check normalized regions.
 */
package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds no decoding logic of its own. Subclasses build on the fields below, which the constructor
 * sets before any subclass constructor body runs.
 */
public class BaseReader {

    /**
     * The audio or image error codes reported to readers.
     */
    public enum ReaderError {
        None,
        Error_No_Valid_Symbology,
        Error_Invalid_Symbology,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Wrong_Format_Specified,
        Error_Unsupported_Read_Type,
        Error_Allocation_Failed,
        Error_Missing_Module,
        @Deprecated Error_Missing_Image_Recognition_Server,
        @Deprecated Error_Missing_Image_Recognition_Key,
        @Deprecated Error_Network,
        Error_Invalid_Image_Region,
        Error_Not_Initialized,
        Error_Internal,
    }

    /**
     * Contract shared by the three symbology enums: a display name, a one-bit id, a test for
     * whether that bit is set in a mask, and a way to add the id to a mask.
     */
    public interface Symbology {
        String getName();
        int getBitmaskValue();
        /**
         * Should look only at this symbology's own bit and ignore every other bit in the mask.
         */
        boolean withinMask(int mask);
        int addSymbology(int mask);
    }

    /**
     * Application context taken from SdkInitProvider during construction and shared with
     * subclasses.
     */
    protected Context mContext;

    //mOptions can be null.
    private ReaderOptions mOptions;
    /**
     * Mask of enabled symbologies exactly as passed to the constructor. Each set bit is one id
     * from the table below, for example UPC A plus EAN 13 gives 16 + 64 = 80.
     */
    protected int mSymbologyMask;
    /**
     * Each reader gets its own metadata dictionary, created empty.
     */
    protected DataDictionary mMetadata;

    /**
     * Built with fairness true, so threads waiting on it acquire it in arrival order. It is
     * created here for subclasses to guard their actions.
     */
    protected ReentrantLock mActionLock;

    /**
     *  Defines how a reader is run: streaming (managed or unmanaged) or processing files.
     */
    public enum PerformanceStrategy {
        Streaming_Managed,
        Streaming_Unmanaged,
        File,
    }

    /**
     * Starts as Streaming_Managed and changes only through setPerformanceStrategy.
     */
    private PerformanceStrategy mManagedPerformance = PerformanceStrategy.Streaming_Managed;

    /**
     * Defines the type of reader(s) that a given symbology will operate within.
     *
     */
    public enum ReaderType {
        /**
         * Tells validateSymbologies which symbology enum to scan.
         */
        ImageReader,
        AudioReader,
    }

    /**
     * Zero has no bits, so the Undefined symbology never tests as within a mask and adds nothing
     * to one.
     */
    private final static int ID_UNDEFINED = 0;

    /**
     * Each image and audio id below is a distinct power of two, so one int mask can hold any mix
     * of symbologies without two of them sharing a bit.
     */
    private final static int ID_IMAGE_TALBEMEX = 1;
    private final static int ID_IMAGE_SMARTLABEL =  2;
    private final static int ID_IMAGE_RECOGNITION =  262144;

    private final static int ID_IMAGE_1D_UPCA = 16;
    private final static int ID_IMAGE_1D_UPCE = 32;
    private final static int ID_IMAGE_1D_EAN13 = 64;
    private final static int ID_IMAGE_1D_EAN8 = 128;
    private final static int ID_IMAGE_1D_CODE39 = 256;
    private final static int ID_IMAGE_1D_CODE128 = 512;
    private final static int ID_IMAGE_1D_DATABAR = 1024;
    private final static int ID_IMAGE_1D_DATABAR_EXPANDED = 2048;
    private final static int ID_IMAGE_QRCODE = 65536;

    private final static int ID_IMAGE_1D_ITF_GTIN_14 = 524288;
    private final static int ID_IMAGE_1D_ITF_VARIABLE = 1048576;

    /**
     * Sits far above every image id, so the audio bit never overlaps an image bit.
     */
    private final static int ID_AUDIO_TALBEMEX = 16777216;



    /**
     * Image symbologies. values() also includes the deprecated Image_Recognition, so
     * validateSymbologies accepts an image mask whose only bit is 262144.
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex("Image Talbemex", ID_IMAGE_TALBEMEX),
        Image_SmartLabel("SmartLabel", ID_IMAGE_SMARTLABEL),
        Image_1D_UPCA("UPC A", ID_IMAGE_1D_UPCA),
        Image_1D_UPCE("UPC E", ID_IMAGE_1D_UPCE),
        Image_1D_EAN13("EAN 13", ID_IMAGE_1D_EAN13),
        Image_1D_EAN8("EAN 8", ID_IMAGE_1D_EAN8),
        Image_1D_Code39("Code 39", ID_IMAGE_1D_CODE39),
        Image_1D_Code128("Code 128", ID_IMAGE_1D_CODE128),
        Image_1D_DataBar("DataBar", ID_IMAGE_1D_DATABAR),
        Image_1D_DataBar_Expanded("DataBar Expanded", ID_IMAGE_1D_DATABAR_EXPANDED),
        Image_QRCode("QR Code", ID_IMAGE_QRCODE),
        Image_1D_ITF_GTIN_14("ITF GTIN 14", ID_IMAGE_1D_ITF_GTIN_14),
        Image_1D_ITF_Variable("ITF Variable", ID_IMAGE_1D_ITF_VARIABLE),
        @Deprecated
        Image_Recognition("Image Recognition", ID_IMAGE_RECOGNITION);

        /**
         * Name and id are fixed per constant when the enum is created.
         */
        protected final String mName;
        protected final int mId;

        ImageSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public int getBitmaskValue() {
            return mId;
        }

        /**
         * True when this symbology's bit is set, whatever other bits hold. For example, mask 80 is
         * within for UPC A (16) but not for UPC E (32).
         */
        public boolean withinMask(int mask) { return (mask & mId) != 0; }

        /**
         * Adds rather than ORs, so the caller must not pass a mask that already holds this bit.
         * Adding UPC A to a mask that contains only UPC A turns 16 into 32, the UPC E bit.
         */
        public int addSymbology(int baseMask) {
            return baseMask + getBitmaskValue();
        }
    }

    /**
     * Audio symbologies, a single constant whose id lies above every image id.
     */
    public enum AudioSymbology implements Symbology {
        Audio_Talbemex("Audio Talbemex", ID_AUDIO_TALBEMEX);

        protected final String mName;
        protected final int mId;

        AudioSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public int getBitmaskValue() {
            return mId;
        }

        public boolean withinMask(int mask) { return (mask & mId) != 0; }

        public int addSymbology(int baseMask) {
            return baseMask + getBitmaskValue();
        }
    }

    /**
     * Placeholder symbology with id 0: withinMask always returns false, and addSymbology returns
     * the mask unchanged.
     */
    public enum UndefinedSymbology implements Symbology {
        Undefined("Undefined", ID_UNDEFINED);

        protected final String mName;
        protected final int mId;

        UndefinedSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public int getBitmaskValue() {
            return mId;
        }

        public boolean withinMask(int mask) { return (mask & mId) != 0; }

        public int addSymbology(int baseMask) {
            return baseMask + getBitmaskValue();
        }
    }

    /**
     * Folds each symbology into the mask through addSymbology, starting from 0. With no arguments
     * it returns 0, and listing a symbology twice adds its id twice, so UPC A, UPC A yields 32.
     */
    public static int buildSymbologyMask(Symbology ... symbologies) {
        int mask = 0;

        for (Symbology sym : symbologies) {
            mask = sym.addSymbology(mask);
        }
        return mask;
    }

    /**
     * Covers every image id except SmartLabel (2) and the deprecated Image_Recognition. The
     * barcode total of 1642480 plus Image Talbemex's 1 gives 1642481.
     */
    public static final int All_Image_Readers   = ImageSymbology.Image_Talbemex.getBitmaskValue() +
                                                                   ImageSymbology.Image_QRCode.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_UPCA.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_EAN13.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_EAN8.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_Code39.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_Code128.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_DataBar.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_DataBar_Expanded.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_UPCE.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_ITF_GTIN_14.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_ITF_Variable.getBitmaskValue();

    /**
     * Sums exactly the same twelve ids as All_Image_Readers, so it also equals 1642481.
     */
    public static final int All_Local_Image_Readers   = ImageSymbology.Image_Talbemex.getBitmaskValue() +
                                                        ImageSymbology.Image_QRCode.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_UPCA.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_EAN13.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_EAN8.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_Code39.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_Code128.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_DataBar.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_DataBar_Expanded.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_UPCE.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_ITF_GTIN_14.getBitmaskValue() +
                                                        ImageSymbology.Image_1D_ITF_Variable.getBitmaskValue();

    /**
     * All_Image_Readers without Image Talbemex (1), which gives 1642480.
     */
    public static final int All_Barcode_Readers = ImageSymbology.Image_QRCode.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_UPCA.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_EAN13.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_EAN8.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_Code39.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_Code128.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_DataBar.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_DataBar_Expanded.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_UPCE.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_ITF_GTIN_14.getBitmaskValue() +
                                                                   ImageSymbology.Image_1D_ITF_Variable.getBitmaskValue();

    /**
     * All_Barcode_Readers minus QR Code's 65536, which leaves the ten 1D ids and totals 1576944.
     */
    public static final int All_Barcode_1D_Readers = ImageSymbology.Image_1D_UPCA.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_EAN13.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_EAN8.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_Code39.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_Code128.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_DataBar.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_DataBar_Expanded.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_UPCE.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_ITF_GTIN_14.getBitmaskValue() +
                                                                     ImageSymbology.Image_1D_ITF_Variable.getBitmaskValue();


    /**
     * Holds only the audio id, 16777216.
     */
    public static final int All_Audio_Readers  = AudioSymbology.Audio_Talbemex.getBitmaskValue();

    /**
     * Smallest width or height that isValidRegion accepts when checkMinSize is set, as a fraction
     * of the normalized 0 to 1 frame.
     */
    private static final float Minimum_Region_Dimension = .15F;

    /**
     * Creates a base reader.
     *
     * @param symbologyMask The symbologies supported by this reader, expressed as a mask of all symbologies. See @link{BaseReader.buildSymbologyMask}
     * @param readerOptions The options passed in to use during the operation of the reader.
     * @throws ReaderException
     */
    public BaseReader(int symbologyMask, @Nullable ReaderOptions readerOptions) throws ReaderException {

        mContext = SdkInitProvider.getAppContext();
        mSymbologyMask = symbologyMask;
        // mOptions may stay null. getReaderOptions then returns null, and isOptionSet and
        // isOptionPresent given that null return false.
        mOptions = readerOptions;
        mMetadata = new DataDictionary();
        mActionLock = new ReentrantLock(true);

        //Connect to the manager to ensure it exists.
        Manager manager = Manager.getInstance();
        // Null options are kept on the reader but not forwarded, so only non-null options reach
        // the manager.
        if (mOptions != null) {
            manager.setManagerOptions(mOptions);
        }
        // Runs for every reader constructed, after any options have been handed over.
        manager.checkInWithMotherShip();
    }
    /**
     * Releases resources associated with this reader.
     *
     * If this method is overriden, please be sure to call this super method as well.
     */
    @CallSuper
    public void release() {
    }

    /**
     * Retrieves the reader options associated with this reader.
     *
     */
    @Nullable
    public ReaderOptions getReaderOptions() { return mOptions; }

    /**
     * Retrieves the currently active set of symbologies for this reader.
     *
     * @return int Returns an integer based value initially set through the {@link BaseReader#BaseReader} constructor.
     */
    public int getActiveSymbologies() { return mSymbologyMask; }
    /**
     * Sets the performance strategy of this reader.
     *
     * Currently this can be set to Streaming_Managed(default), Streaming_Unmanaged, or File.
     * @param managedPerformance The strategy to use.
     */
    @CallSuper
    public void setPerformanceStrategy(PerformanceStrategy managedPerformance) { mManagedPerformance = managedPerformance; }
    /**
     * Clears any cached buffers or memory allocation made at run time by the reader.
     */
    public void clearCache() {}

    /**
     * Called by derived classes to help validate the symbology mask
     *
     * @param symbologyMask The symbology mask as an integer value.
     * @param readerType The type of reader (Audio or Image).
     * @return
     */
    protected boolean validateSymbologies(int symbologyMask, ReaderType readerType) {
        // Only symbologies of the given reader type count. An audio-only mask such as 16777216
        // returns false for ImageReader, and bits that belong to the other type are ignored.
        switch (readerType)
        {
            case AudioReader:
                for (Symbology s : AudioSymbology.values())
                {
                    if (s.withinMask(symbologyMask)) {
                        return true;
                    }
                }
                break;
            case ImageReader:
                for (Symbology s : ImageSymbology.values())
                {
                    if (s.withinMask(symbologyMask)) {
                        return true;
                    }
                }
                break;
        }
        // Reached when no symbology of the requested type has its bit in the mask, which includes
        // a mask of 0.
        return false;
    }
    /**
     * Returns if a reader option is defined with the specified option name and value.
     *
     * @param options The reader options to interrogate
     * @param optionName The option key name
     * @param optionValue The value for the option with optionName
     * @return
     */
    protected boolean isOptionSet(@Nullable ReaderOptions options, @NonNull String optionName, @NonNull String optionValue) {
        // True only for an exact, case-sensitive match, since compareTo returns 0 only for equal
        // strings. Null options or a missing option give false.
        boolean result = false;
        if (options != null) {
            String value = options.getValue(optionName);
            if ((value != null) && (value.compareTo(optionValue) == 0)) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Returns true if the reader option element is available regardless of the value.
     *
     * @param options
     * @param optionName The option key name.
     * @return
     */

    protected boolean isOptionPresent(@Nullable ReaderOptions options, @NonNull String optionName) {
        // True for any non-null value, including an empty string. Null options give false.
        boolean result = false;
        if (options != null) {
            String value = options.getValue(optionName);
            result = (value != null);
        }
        return result;
    }
    /**
     * Expects coordinates normalized to 0 to 1, with left no greater than right and top no greater
     * than bottom. A zero-size region passes unless checkMinSize is set.
     */
    protected boolean isValidRegion(RectF region, boolean checkMinSize) {
        boolean result = true;

        // Rejects any edge outside the unit square and any inverted pair of edges, for example
        // left 0.6 with right 0.4.
        if (region.left < 0 || region.right > 1.0 || region.top < 0.0 || region.bottom > 1.0 ||
                region.left > region.right || region.top > region.bottom)
        {
            result = false;
        }
        else if (checkMinSize && (region.width() < Minimum_Region_Dimension || region.height() < Minimum_Region_Dimension)) {
            // Reached only for in-range regions. For example, left 0.2 and right 0.3 give a width
            // of 0.1, below 0.15, so the region fails when checkMinSize is true.
            result = false;
        }

        return result;
    }
}
