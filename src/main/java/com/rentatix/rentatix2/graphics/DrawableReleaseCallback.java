package com.rentatix.rentatix2.graphics;

/**
 * An instance is the callback that an image view's releaseDrawables hands each reference-counted drawable to
 * before letting it go.
 */
public interface DrawableReleaseCallback {

    /**
     * Takes the drawable before the image view releases it.
     */
    void onDrawableReleasing(ReferenceCountedDrawable drawable);
}
