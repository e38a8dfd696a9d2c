package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.Intent;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.utils.ShareIntentFactory;

import javax.inject.Inject;

/**
 * Shares the action's web address through the app the user picks.
 */
public class ShareAction extends CoinAction {
    @Inject
    ShareIntentFactory shareIntentFactory;

    public ShareAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        Intent intent = Intent.createChooser(shareIntentFactory.createSendIntent(payoffAction.getData().getURL(), payoffAction.getData().getText()), null);
        // Resolving first avoids startActivity with no handler.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            throw CoinError.coinUnexpectedError(payoffAction);
        }
        getContext().startActivity(intent);
    }
}
