/*
 * Coin action that builds an email intent from the payoff's recipients, subject and message, and
 * starts it only when some installed activity can handle it. Otherwise it throws an unexpected
 * CoinError for this payoff.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.presenter.PayoffPresenterFactory;
import com.squareup.otto.Bus;

import java.util.ArrayList;

import javax.inject.Inject;

public class EmailAction extends CoinAction {

    /**
     * The MIME type for email messages, which narrows the intent to mail clients.
     */
    public static final String EMAIL_TYPE = "message/rfc822";

    public static String TAG = EmailAction.class.getSimpleName();

    @Inject
    Bus bus;

    public EmailAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
        // bus is already injected here, because the CoinAction constructor ran injection before
        // this line.
        bus.register(this);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        final PayoffAction.ActionData data = payoffAction.getData();
        Intent intent = PayoffPresenterFactory.EmailPayoffPresenter.createEmailIntent(data.getTo(), data.getSubject(),
                data.getMessage(), EMAIL_TYPE);
        ArrayList<ResolveInfo> matches = new ArrayList<>(getContext().getPackageManager().queryIntentActivities
                (intent, 0));
        // Checking for handlers first avoids starting an intent that nothing can receive, which
        // would throw ActivityNotFoundException.
        if (matches.size() == 0) {
            throw CoinError.coinUnexpectedError(payoffAction);
        } else {
            getContext().startActivity(intent);
        }

    }
}
