/*
 * Wraps the action's URL in a VIEW intent and starts it from the action's context. If no app can
 * open it, a CoinUnexpectedError for the action is thrown.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;

/**
 * Opens the action's web page.
 */
public class URLAction extends CoinAction {

    public URLAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        // Uri.parse does not validate, so a malformed address shows up only as an intent that
        // nothing resolves.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payoffAction.getData().getURL()));
        // Resolving first avoids startActivity with no handler.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            throw CoinError.coinUnexpectedError(payoffAction);
        }
        getContext().startActivity(intent);
    }
}
