package com.rentatix.rentatix.actions;

import android.net.Uri;

/**
 * Where the server keeps an image, for ImageLoadAction (and the views that load through it).
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * The path, under the server, of the large picture of an image key (an aura's is its trigger's picture).
     */
    public static String imageUrl(String imagePath) {
        return "/image/preview?id=" + Uri.encode(imagePath);
    }
}
