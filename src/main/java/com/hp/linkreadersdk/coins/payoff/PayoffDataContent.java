/*
 * Holds the content of a rich payoff: a label, a type string and a ContentData with the URLs,
 * display flags and an optional button action. It has only getters and no setters, so these
 * classes never change their own fields. Equality and hashing compare every field by value and
 * descend into ContentData. ContentDataPayoff is turned into a PayoffAction with toPayoffAction.
 */
package com.hp.linkreadersdk.coins.payoff;

import java.io.Serializable;

/**
 * The main content of a rich payoff: a labelled video, YouTube clip, image or button.
 */
public class PayoffDataContent implements Serializable {
    private String label;
    private String type;
    private ContentData data;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public ContentData getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayoffDataContent that = (PayoffDataContent) o;
        // Arrays.equals compares the fields pairwise with null-safe equals, so a null label
        // matches only a null label.
        return java.util.Arrays.equals(new Object[]{label, type, data}, new Object[]{that.label, that.type, that.data});
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, which keeps equal contents in
        // the same hash bucket.
        return java.util.Arrays.hashCode(new Object[]{label, type, data});
    }

    public static class ContentData implements Serializable {
        private String URL;
        private String imageURL;
        private boolean autoplay;
        private boolean fullscreen;
        private ContentDataPayoff payoff;

        public String getURL() {
            return URL;
        }

        public String getImageURL() {
            return imageURL;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public boolean isFullscreen() {
            return fullscreen;
        }

        public ContentDataPayoff getPayoff() {
            return payoff;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ContentData that = (ContentData) o;
            // The flags are compared directly. The payoff is compared with ContentDataPayoff's
            // equals, which that class does not override, so two payoffs match only if they are
            // the same object or both null.
            return autoplay == that.autoplay && fullscreen == that.fullscreen
                    && java.util.Arrays.equals(new Object[]{URL, imageURL, payoff}, new Object[]{that.URL, that.imageURL, that.payoff});
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(new Object[]{URL, imageURL, autoplay, fullscreen, payoff});
        }

        /**
         * The action a button content runs when tapped.
         */
        public static class ContentDataPayoff implements Serializable {
            private String type;
            private PayoffAction.ActionData data;

            /**
             * Each call builds a new PayoffAction from the stored type and action data.
             */
            public PayoffAction toPayoffAction() {
                return new PayoffAction(type, data);
            }
        }
    }
}
