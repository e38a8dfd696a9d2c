package com.talbemex.dms.readers;

import android.support.annotation.Nullable;

import com.talbemex.dms.payload.Payload;

/**
 * A decoded payload, its metadata dictionary, and whether this is a new read rather than a repeat.
 */
public class ReadResult {
    private Payload mDecodedPayload;
    private boolean mIsNewRead;
    private DataDictionary mMetadata;

    public ReadResult(Payload decodedPayload, DataDictionary infoDict, boolean isNewRead) {
        mDecodedPayload = decodedPayload;
        mMetadata = infoDict;
        mIsNewRead = isNewRead;
    }
    /**
     * Takes the payload and metadata references from another result and changes only the new-read
     * flag. The metadata dictionary is shared, so a frame stored through either result is seen by
     * both.
     */
    public ReadResult(ReadResult readResult, boolean isNewRead) {
        mDecodedPayload = readResult.getDecodedPayload();
        mMetadata = readResult.getMetadata();
        mIsNewRead = isNewRead;
    }

    /**
     * Requires a non-null payload.
     */
    public BaseReader.Symbology getSymbology() {
        return mDecodedPayload.getSymbology();
    }

    public Payload getDecodedPayload() {
        return mDecodedPayload;
    }

    public DataDictionary getMetadata() {
        return mMetadata;
    }
    public boolean isNewRead() {
        return mIsNewRead;
    }
    public void setIsNewRead(boolean newRead) {mIsNewRead = newRead; }

    /**
     * Determines if a frame represents the camera preview when the read occurred.
     * @return True if a preview frame is present, false if it is not
     */
    public boolean isFrameStored(){
        return getImageFrame() != null;
    }

    /**
     * Stores the frame data that represents the camera preview when the read occurred.
     * @param frameData Frame data to store in the metadata
     */
    public void storeImageFrame(byte[] frameData) {
        mMetadata.storeFrame(frameData);
    }


    /**
     * Retrieves the frame data that represents the camera preview when the read occurred.
     * @return ImageFrame representing the camera preview, or null if no frame is present
     */
    @Nullable
    public ImageFrame getImageFrame() {
        if (mMetadata == null)
            return null;
        // The frame is stored under a key built from its number; for example, FrameNumber 12 is
        // looked up as "Image_Frame#_12". With no frame number there is no frame.
        Integer frameNum = (Integer) mMetadata.getValue("FrameNumber");
        if (frameNum != null) {
            String key = "Image_Frame#_" + Integer.toString(frameNum);
            Object obj = mMetadata.getValue(key);
            return (ImageFrame) obj;
        }
        return null;
    }

    /**
     * Returns 0 when there is no metadata or no frame number, so 0 also means unknown.
     */
    int getFrameNumber() {
        if (mMetadata == null)
            return 0;
        Integer frameNum = (Integer) mMetadata.getValue("FrameNumber");
        return frameNum == null ? 0 : frameNum;

    }
}
