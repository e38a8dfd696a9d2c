/*
 * Creates a plain-text ACTION_SEND intent with the label in the subject extra and the content in
 * the text extra; the empty @Inject constructor lets the injector supply it.
 */
package com.hp.linkreadersdk.utils;

import android.content.Intent;

import javax.inject.Inject;

/**
 * Builds the intent that shares a text.
 */
public class ShareIntentFactory {

    @Inject
    public ShareIntentFactory() {
    }

    public Intent createSendIntent(String content, String label) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, label);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        return intent;
    }
}
