package com.rentatix.rentatix2.views;

import com.rentatix.rentatix2.graphics.DrawableReleaseCallback;

/**
 * A cell of a GridListView, told when its row goes out of use.
 */
public interface GridCellCallback {

    /**
     * The cell's row left the screen and will be reused for other content.
     */
    void onRecycled();

    /**
     * Lets go of the cell's images, first handing each reference-counted one to the callbacks.
     *
     * @return -1 when no image is bound
     */
    int releaseDrawables(DrawableReleaseCallback front, DrawableReleaseCallback back);

    void onShown();

    void onHidden();
}
