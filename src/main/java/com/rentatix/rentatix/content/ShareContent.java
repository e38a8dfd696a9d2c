package com.rentatix.rentatix.content;

/**
 * What the AR screen's share dialog shares an aura by: its share data is the way of sharing that the share
 * intents (android.support.v4.a.a) take.
 */
public enum ShareContent {
    EMAIL(android.support.v4.a.a.SHARE_EMAIL),
    SMS(android.support.v4.a.a.SHARE_SMS),
    TWITTER(android.support.v4.a.a.SHARE_TWITTER),
    FACEBOOK(android.support.v4.a.a.SHARE_FACEBOOK);

    private final int shareData;

    ShareContent(int shareData) {
        this.shareData = shareData;
    }

    public int getShareData() {
        return shareData;
    }
}
