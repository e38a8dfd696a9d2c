package com.rentatix.rentatix2.views;

/**
 * Told how far an AKGridView has scrolled.
 */
public interface GridScrollCallback {

    /**
     * @param offset the top of the grid's content against its view, 0 or negative
     */
    void onScrollOffsetChanged(int offset);
}
