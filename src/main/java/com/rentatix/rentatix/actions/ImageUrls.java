package com.rentatix.rentatix.actions;

/**
 * Where the server keeps an image: UrlHelper's, under Explore's name.
 */
public final class ImageUrls {

    private ImageUrls() {
    }

    public static String forKey(String imageKey) {
        return UrlHelper.imageUrl(imageKey);
    }
}
