package com.rentatix.aurasmasdk.jni;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

/**
 * A set of helper functions which have complex interactions with GLES
 * <a href="http://www.khronos.org/opengles/" target="_blank">Open GL ES</a> .
 * These functions are used by some of the other
 * {@link com.rentatix.aurasmasdk}-classes.
 *
 */
@JniWrapper
public class GLESHelper extends Native
{
    /**
     * Draws all contents of latest bitmap with the given size and rotation to the framebuffer
     * <p/>
     * Note: Can only be called in GL thread
     *
     * @param width    width of the area to draw
     * @param height   height of the area to draw
     * @param rotation any value from ::Rotation
     * @return The drawn contents
     */
    public static native Bitmap drawLatestBitmap(int width, int height, int rotation);
}
