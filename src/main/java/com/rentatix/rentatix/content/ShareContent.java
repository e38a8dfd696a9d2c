package com.rentatix.rentatix.content;

import com.rentatix.rentatix2.ShareIntents;

/**
 * What the AR screen's share dialog shares an aura by: its share data is the way of sharing that the share
 * intents (ShareIntents) take.
 */
public enum ShareContent {
    EMAIL(ShareIntents.SHARE_EMAIL),
    SMS(ShareIntents.SHARE_SMS),
    TWITTER(ShareIntents.SHARE_TWITTER),
    FACEBOOK(ShareIntents.SHARE_FACEBOOK);

    private final int shareData;

    ShareContent(int shareData) {
        this.shareData = shareData;
    }

    public int getShareData() {
        return shareData;
    }
}
