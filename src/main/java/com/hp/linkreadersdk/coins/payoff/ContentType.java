/*
 * Maps content-type strings to enum constants through two different checks. fromLabel matches the
 * lowercase label exactly and throws UnsupportedContentTypeException otherwise. isValid uppercases
 * its input and matches constant names, so isValid("Video") is true while fromLabel("Video")
 * throws.
 */
package com.hp.linkreadersdk.coins.payoff;

import java.util.Locale;

public enum ContentType {
    VIDEO("video"), IMAGE("image"), BUTTON("button"), YOUTUBE("youtube");

    public final String label;

    ContentType(String label) {
        this.label = label;
    }

    public static ContentType fromLabel(String label) throws UnsupportedContentTypeException {
        for (ContentType contentType : values()) {
            if (contentType.label.equals(label)) {
                return contentType;
            }
        }
        throw new UnsupportedContentTypeException(label);
    }

    public static boolean isValid(String contentTypeName) {
        try {
            ContentType.valueOf(contentTypeName.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }
}
