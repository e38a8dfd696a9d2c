/*
 * Coin action that turns the payoff's vCalendar text into a payoff triggered as a QR code and
 * hands it to the injected presenter for display. Every failure, from parsing or from
 * presentation, is rethrown as an unexpected CoinError with one fixed message.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;

import com.hp.linkreadersdk.Presenter;
import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.builders.PayoffFactory;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class CalendarEventAction extends CoinAction {

    public static String TAG = "CalendarAction";

    @Inject
    Bus bus;

    @Inject
    Presenter presenter;

    public CalendarEventAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
        // bus is already set at this point, because the CoinAction constructor runs object-graph
        // injection before this line executes.
        bus.register(this);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        try {
            Payoff payoff = PayoffFactory.getInstance()
                    .payoffForData(payoffAction.getData().getvCalendar(), TriggerType.QRCODE);
            presenter.presentPayoff(payoff, getContext());
        } catch (Exception e) {
            throw CoinError.coinUnexpectedError("Error on calendar coin presentation");
        }
    }
}
