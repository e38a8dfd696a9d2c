package com.rentatix.rentatix2.views;

/**
 * The header that a RefreshableGridView shows above its content while it is pulled down.
 */
public interface PullRefreshHeader {

    /**
     * Whether the grid shows recent auras, the content that a pull reloads.
     */
    boolean isAurasMode();

    /**
     * The grid is pulled; offset is its scroll, negative above the top.
     */
    void onPull(int offset);

    /**
     * Puts the header back out of sight.
     */
    void reset();

    /**
     * Pulling shows the header only where a pull reloads.
     */
    default boolean isPullEnabled() {
        return isAurasMode();
    }

    /**
     * The grid was let go and went back to its top.
     */
    default void onRelease() {
        reset();
    }
}
