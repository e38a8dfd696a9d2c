/*
 * Builds a native training background drawer from a full camera bitmap and a crop rectangle. The
 * bitmap is turned into ARGB_8888 if needed, its raw pixels are copied into a byte array, and that
 * array goes to native init along with its size, the crop bounds and the handle of a YCC
 * background drawing manager.
 */
package com.rentatix.aurasmasdk.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

@SuppressWarnings("UnusedDeclaration")
public class TrainingBackgroundDrawer extends NativeClass {

    @SuppressWarnings("WeakerAccess")
    private long trainingBackgroundDrawer;

    public TrainingBackgroundDrawer(final YCCBackgroundDrawingManager backgroundDrawingManager, Bitmap fullImageInput, final Rect croppedImageRect) {
        // Change the Bitmap config - otherwise we get incorrect colors when we send the bytes
        // to the native side.
        final Bitmap fullImage = ARGBBitmap(fullImageInput);

        // Pass the full image to JNI
        ByteBuffer bufferFullImage = ByteBuffer.allocate(fullImage.getByteCount());
        // The buffer is sized with getByteCount, so the pixels fit exactly; for an ARGB_8888
        // bitmap of 640 by 480 this is 640 × 480 × 4 = 1,228,800 bytes.
        fullImage.copyPixelsToBuffer(bufferFullImage);

        // ByteBuffer.allocate makes a heap buffer, so array() exposes the filled bytes; the crop
        // is sent as left, top, width and height.
        init(backgroundDrawingManager.getPointer(), bufferFullImage.array(), fullImage.getWidth(), fullImage.getHeight(), croppedImageRect.left, croppedImageRect.top, croppedImageRect.width(), croppedImageRect.height());

    }

    // Change Config if needed.
    private Bitmap ARGBBitmap(final Bitmap inputBitmap) {
        Bitmap returnBitmap = inputBitmap;
        // A bitmap that is already ARGB_8888 is returned as it is and is not recycled.
        if (returnBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            returnBitmap = returnBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The caller's bitmap is recycled after copying, so the caller must not use it again
            // once the constructor returns.
            inputBitmap.recycle();
        }
        return returnBitmap;
    }

    @Override
    long getPointer() {
        return trainingBackgroundDrawer;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(long backgroundManager, byte[] fullImageByteArray, int fullImageWidth, int fullImageHeight, int cropX, int cropY, int cropWidth, int cropHeight);
}
