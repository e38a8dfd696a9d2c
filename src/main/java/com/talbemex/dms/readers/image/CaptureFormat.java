package com.talbemex.dms.readers.image;

/**
 * Pixel layout of the image data handed to the image readers.
 */
public enum CaptureFormat {
    /** NV21 camera frames: the Y plane, then interleaved V and U. */
    YUV420,
    /** Bitmap pixels, 4 bytes each. */
    ARGB8888
}
