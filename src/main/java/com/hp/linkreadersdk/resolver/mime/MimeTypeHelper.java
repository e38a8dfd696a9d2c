/*
 * Classifies MIME type strings with static checks: HTML by substring match, images and PDF by
 * exact match.
 */
package com.hp.linkreadersdk.resolver.mime;

public class MimeTypeHelper {

    public static boolean isHtml(String mimeType) {
        // A substring match accepts parameters, so "text/html; charset=utf-8" counts as HTML; null
        // gives false.
        return mimeType != null && mimeType.contains("text/html");
    }

    public static boolean isSupportedImage(String mimeType) {
        return ("image/jpg".equals(mimeType)
                || "image/jpeg".equals(mimeType)
                || "image/jpe".equals(mimeType)
                || "image/bmp".equals(mimeType)
                || "image/png".equals(mimeType)
                || "image/gif".equals(mimeType)
        );
    }

    public static boolean isPDF(String mimeType) {
        return "application/pdf".equals(mimeType);
    }
}
