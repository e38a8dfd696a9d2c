package com.rentatix.rentatix.addaura;

import android.graphics.Bitmap;

/**
 * A video that the video search service found: its name, the address of the video and of its thumbnail,
 * and the thumbnail itself (null when it could not be fetched).
 */
public final class BlinkxVideo {

    private final String name;
    private final String url;
    private final String thumbnailUrl;
    private final Bitmap thumbnail;

    public BlinkxVideo(String name, String url, String thumbnailUrl, Bitmap thumbnail) {
        this.name = name;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Its name, as the result list shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
