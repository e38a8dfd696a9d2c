/*
 * Builds a send intent from the whole action data with the injected SMSIntentFactory and starts it
 * from the action's context. If no installed app resolves it, a CoinUnexpectedError for this
 * action is thrown instead.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.Intent;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.resolver.factories.SMSIntentFactory;

import javax.inject.Inject;

/**
 * Writes a text message to the action's number.
 */
public class SMSAction extends CoinAction {
    /**
     * Set by injection, not by the constructor, so it must be injected before performAction runs.
     */
    @Inject
    SMSIntentFactory smsIntentFactory;

    public SMSAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        Intent intent = smsIntentFactory.createSMSSendIntent(payoffAction.getData());
        // Resolving first avoids startActivity with no handler.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            throw CoinError.coinUnexpectedError(payoffAction);
        }
        getContext().startActivity(intent);
    }
}
