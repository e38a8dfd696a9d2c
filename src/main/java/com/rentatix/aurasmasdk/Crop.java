/*
 * Immutable holder of four pixel values (x, y, w and h), fixed at construction and read through
 * getters; no range checks are made, so negative or oversized values pass through unchanged.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * The part of an image, in pixels, that CreateService.addOverlay keeps.
 */
@KeepFullSDK
public final class Crop
{
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    @KeepFullSDK
    public Crop(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getW()
    {
        return w;
    }

    public int getH()
    {
        return h;
    }
}
