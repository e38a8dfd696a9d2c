/*
 * Builds a dialer intent from the action data's number with the injected PhoneIntentFactory and
 * starts it from the action's context. If no installed app resolves the intent, a
 * CoinUnexpectedError for this action is thrown instead.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.Intent;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.resolver.factories.PhoneIntentFactory;

import javax.inject.Inject;

/**
 * Shows the action's number in the dialer.
 */
public class PhoneAction extends CoinAction {
    /**
     * Set by injection, not by the constructor, so it must be injected before performAction runs.
     */
    @Inject
    PhoneIntentFactory phoneIntentFactory;

    public PhoneAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        Intent intent = phoneIntentFactory.createPhoneIntentFromQRCode(payoffAction.getData().getNumber());
        // Resolving first avoids startActivity with no handler.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            throw CoinError.coinUnexpectedError(payoffAction);
        }
        getContext().startActivity(intent);
    }
}
