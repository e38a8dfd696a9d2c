package com.rentatix.rentatix2.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that several holders share: each acquires it and releases it again, and the last
 * release recycles the bitmap.
 */
public final class ReferenceCountedDrawable extends BitmapDrawable {

    private int references;

    public ReferenceCountedDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    public synchronized void acquire() {
        references++;
    }

    public synchronized void release() {
        references--;
        if (references == 0 && getBitmap() != null) {
            getBitmap().recycle();
        }
    }
}
