/*
 * Wraps raw image bytes together with their width, height and capture format. Buffers are either
 * reused in place through copy, with isLargeEnough as the guard, or duplicated with createCopy.
 * getImageFormat maps the capture format to an Android ImageFormat code.
 */
package com.talbemex.dms.readers;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.support.annotation.Nullable;

import com.talbemex.dms.readers.image.CaptureFormat;

public class ImageFrame {
    private static final String TAG = "ImageFrame";

    private byte[] mBuffer;
    private int mWidth;
    private int mHeight;
    private CaptureFormat mFormat;

    public ImageFrame(byte[] buffer, int width, int height, CaptureFormat frameFormat) {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = frameFormat;
    }

    public void copy(ImageFrame source) {
        if (source != null) {
            // Writes source's bytes over the start of this buffer, which must be at least as long
            // (see isLargeEnough) or arraycopy throws. Bytes past source's length keep their old
            // content.
            System.arraycopy(source.mBuffer, 0, mBuffer, 0, source.mBuffer.length);
            mWidth = source.mWidth;
            mHeight = source.mHeight;
            mFormat = source.mFormat;
        }
    }

    @Nullable
    public ImageFrame createCopy() {
        // Copies the bytes into a new array, so the copy shares no buffer with this frame. An
        // Exception during the copy is printed and gives null.
        ImageFrame result = null;

        try {
            byte[] newBuffer = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
            result = new ImageFrame(newBuffer, mWidth, mHeight, mFormat);
        } catch(Exception e) { e.printStackTrace(); }

        return result;
    }

    boolean isLargeEnough(ImageFrame source) {
        boolean result = false;
        if (source != null) {
            // True when source fits into this buffer, equal lengths included. A null source gives
            // false.
            result = (source.mBuffer.length <= mBuffer.length);
        }
        return result;
    }

    /**
     * Returns the internal array itself, so writes through it change this frame.
     */
    public byte[] getImageBuffer() { return mBuffer; }
    public int getImageWidth() { return mWidth; }
    public int getImageHeight() { return mHeight; }
    public Point getImageDimensions() { return new Point(mWidth, mHeight); }
    public int getImageFormat() {
        int result = 0;
        // YUV420 maps to NV21 and ARGB8888 to the raw value 256. Any other format leaves 0, and a
        // null format throws NullPointerException at the switch.
        switch (mFormat) {
            case YUV420:
                result = ImageFormat.NV21;
                break;
            case ARGB8888:
                result = 256;
        }
        return result;
    }
}
