package com.rentatix.rentatix2.views;

/**
 * The image of a grid cell, which shows its content's state.
 */
public interface GridImageView {

    /**
     * @param badgeLabelId the colour of the badge, or 10 for none
     * @param isNewBadge whether the badge pulses
     */
    void setActive(int badgeLabelId, boolean isNewBadge);

    /**
     * @param progress 0 to 1: how far the content has come
     * @param isDownloaded whether it is all on the device
     */
    void setProgress(float progress, boolean isDownloaded);
}
