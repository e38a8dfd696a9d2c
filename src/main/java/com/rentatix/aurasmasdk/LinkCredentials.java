/*
 * Holds a link key and secret and stores them under fixed keys in SharedPreferences;
 * getFromSharedPrefs reads back what writeToSharedPrefs wrote.
 */
package com.rentatix.aurasmasdk;

import android.content.SharedPreferences;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * Holds the link credentials (linkKey and linkSecret).
 */
@KeepFullSDK
public class LinkCredentials {
    private final String linkKey;
    private final String linkSecret;

    private static final String LINK_KEY_KEY = "linkKey";
    private static final String LINK_SECRET_KEY = "linkSecret";

    @KeepFullSDK
    public LinkCredentials(String linkKey, String linkSecret) {
        this.linkKey = linkKey;
        this.linkSecret = linkSecret;
    }

    String getLinkKey() {
        return linkKey;
    }

    String getLinkSecret() {
        return linkSecret;
    }

    public void writeToSharedPrefs(SharedPreferences.Editor sharedPrefsEditor) {

        // Only adds the values to the editor; the caller must commit or apply it for them to be
        // saved.
        sharedPrefsEditor.putString(LINK_KEY_KEY, linkKey);
        sharedPrefsEditor.putString(LINK_SECRET_KEY, linkSecret);
    }

    public static LinkCredentials getFromSharedPrefs(SharedPreferences sharedPrefs) {
        // Missing keys give empty strings, not null.
        return new LinkCredentials(
                sharedPrefs.getString(LINK_KEY_KEY, ""),
                sharedPrefs.getString(LINK_SECRET_KEY, ""));
    }
}
