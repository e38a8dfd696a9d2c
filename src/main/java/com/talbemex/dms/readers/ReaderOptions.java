package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Set;

/**
 * String key/value bag handed to readers. Keys are the constants above, and all values are
 * strings. Setting a key again replaces its earlier value.
 */
public class ReaderOptions {

    /** set to true to perform extended range reading */
    public static final String ExtendedReadRange = "ExtendedReadRange";

    ///////////////////////////////////////////////////////////////////////////////
    //NOTE: the following options are deprecated
    ///////////////////////////////////////////////////////////////////////////////
    /** For the ImageReader you can pass in an image recognition server and key, e.g.
     * ImageRecognitionServer->IR_Server_Labs
     * ImageRecognitionKey-><your private setting code here>
     */
    @Deprecated
    public static final String ImageRecognitionServer = "ImageRecognitionServer";
    /** Value associated with ImageRecognitionServer which points to the Labs server */
    @Deprecated
    public static final String IR_Server_Labs = "IR_Server_Labs";
    /** Value associated with ImageRecognitionServer which points to the Production server */
    @Deprecated
    public static final String IR_Server_Production = "IR_Server_Production";
    ///////////////////////////////////////////////////////////////////////////////

    /** For the ImageReader you can pass in a key to use with the image recognition server.
     * ImageRecognitionKey-><your private setting code here>
     */
    @Deprecated
    public static final String ImageRecognitionKey = "ImageRecognitionKey";

    /** Interval at which inverted barcodes are read */
    public static final String InvertedBarcodeInterval = "InvertedReadInterval";

    /**
     * Plain HashMap: not synchronized, and it accepts null keys and null values.
     */
    private HashMap<String, String> mEntries;

    public ReaderOptions() {

        mEntries = new HashMap<>();
    }

    /**
     * Live view of the keys; removing a key from this set removes the option.
     */
    public Set<String> getKeys() {
        return mEntries.keySet();
    }

    /**
     * Returns null both for an absent key and for a key set to null.
     */
    public String getValue(String key) {
        return mEntries.get(key);
    }
    public void setValue(String key, String value) {
        mEntries.put(key, value);
    }
}
