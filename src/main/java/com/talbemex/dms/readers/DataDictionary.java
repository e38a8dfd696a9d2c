/*
 * Keeps a string-keyed map of reader results and metadata that readers copy, merge and pass
 * around. Image frames are stored under keys made of the ImageFrame prefix plus the dictionary's
 * FrameNumber entry. storeFrame hands the bytes to FrameStorage under that number and keeps the
 * returned buffer as an ImageFrame. clear(true) parses each such key back into its number and
 * releases that frame before emptying the map.
 */
package com.talbemex.dms.readers;

import android.support.annotation.NonNull;

import com.talbemex.dms.internal.FrameStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataDictionary {

    /**
     * Values are of mixed types, and callers cast them on read, as FrameNumber is read as an
     * Integer.
     */
    private HashMap<String,Object> mEntries;

    public DataDictionary() {
        super();
        mEntries = new HashMap<>();
    }
    /**
     * Copies entries into a new map, so a later put or remove on either dictionary leaves the
     * other alone, but the value objects themselves are shared.
     */
    public DataDictionary(DataDictionary dd) {
        super();
        mEntries = new HashMap<>();

        mEntries.putAll(dd.mEntries);
    }
    /**
     * Returns the live map, not a copy, so changes made through it change this dictionary. getKeys
     * likewise returns the live key set.
     */
    public Map<String,Object> getMap() {
        return mEntries;
    }
    public Set<String> getKeys() {
        return mEntries.keySet();
    }
    public Object getValue(String key) {
        return mEntries.get(key);
    }
    public void setValue(String key, Object value) {
        mEntries.put(key,value);
    }

    public void clear(boolean freeImages) {

        if (freeImages) {
            Set<String> keys = mEntries.keySet();
            for (String key : keys) {
                // Recovers the frame number from the key, so "Image_Frame#_12" becomes "12" and
                // then 12 for releaseFrame. A key with this prefix and a non-numeric remainder
                // throws NumberFormatException before anything is cleared.
                if (key.startsWith(ImageFrame)) {

                    String strValue = key.replace(ImageFrame, "");
                    int value = Integer.decode(strValue);

                    FrameStorage.getInstance().releaseFrame(value);
                }
            }
        }

        // Runs in both modes; with freeImages false the map is emptied without releasing any
        // stored frames.
        mEntries.clear();
    }

    /**
     * Entries from dd overwrite any entries here that have the same key.
     */
    public void merge(DataDictionary dd) {
        mEntries.putAll(dd.mEntries);
    }

    public boolean storeFrame(@NonNull byte[] buffer) {

        boolean result = false;

        // Needs a FrameNumber entry holding an Integer. Without one, nothing is stored and false
        // is returned.
        Integer value = (Integer)getValue(DataDictionary.FrameNumber);
        if (value != null) {
            FrameStorage storage = FrameStorage.getInstance();
            byte[] frame = storage.storeFrame(value, buffer);
            // A null from FrameStorage leaves this dictionary unchanged and the result false.
            if (frame != null) {
                ImageFrame imageFrame = new ImageFrame(frame, storage.getFrameWidth(), storage.getFrameHeight(), storage.getFrameFormat());
                // ImageFrame here is this class's String constant, not the ImageFrame type used in
                // the new expression above. Frame 7 gives the key "Image_Frame#_7", the form that
                // clear parses back.
                setValue(DataDictionary.ImageFrame + Integer.toString(value),imageFrame);
                result = true;
            }
        }
        return result;
    }

    // Creates a shallow copy of this dictionary's entries.
    public DataDictionary copy() {
        DataDictionary result  = new DataDictionary();
        result.mEntries = (HashMap<String,Object>)mEntries.clone();
        return result;
    }

    /**
     * Returns 0 when no FrameNumber entry is set, so a 0 result cannot tell a missing number apart
     * from frame 0.
     */
    public int getFrameNumber() {
        int result = 0;

        Integer frameNumber = (Integer)getValue(FrameNumber);
        if (frameNumber != null) {
            result = frameNumber;
        }

        return result;
    }

    public static final String FrameNumber = "FrameNumber";
    public static final String FrameDropped = "FrameDropped";
    public static final String Rotation = "_Rotation";
    public static final String Scale = "_Scale";
    public static final String SymbologiesProcessed = "SymbologiesProcessed";

    /**
     * Prefix for stored-frame keys. clear(true) relies on it to find frames to release, so every
     * key that starts with it must end in a decimal number.
     */
    public static final String ImageFrame = "Image_Frame#_";

    public static final String Decode = "Decode_";
    public static final String Decoder_Barcode = "Barcode";
    public static final String Decoder_AudioTalbemex = "AudioTalbemex";
    public static final String Decoder_ImageTalbemex = "ImageTalbemex";
    public static final String Decoder_SmartLabel = "SmartLabel";
    //deprecate the Image Recognition reader
    @Deprecated
    public static final String Decoder_ImageRecognition = "ImageRecognition";

    public static final String SmartLabelDetected = "LogoPresent";

    //deprecate the Image Recognition reader
    @Deprecated
    public static final String ImageRecognitionStatus = "ImageRec_Status";
    @Deprecated
    public static final String ImageRec_Status_Running = "Running";
    @Deprecated
    public static final String ImageRec_Status_Paused = "Paused";
    @Deprecated
    public static final String ImageRecognitionError = "ImageRec_Error";
    @Deprecated
    public static final String ImageRecognitionResult = "ImageRec_Result";
    @Deprecated
    public static final String ImageRec_Result_NoMatch = "No Match";
    @Deprecated
    public static final String ImageRec_Result_Match = "Match";
    @Deprecated
    public static final String ImageRecognitionElapsedTime = "ImageRec_ElapsedTime";

}
