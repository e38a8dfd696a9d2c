/*
 * Coin action that parses the payoff's vCard into a contact payoff and shows it with the presenter
 * that the presenter factory selects for that payoff. Presentation errors and all other failures,
 * including a payoff that is not a ContactPayoff, become unexpected CoinErrors with different
 * messages.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.builders.ContactPayoff;
import com.hp.linkreadersdk.payoff.builders.VCardParser;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.presenter.PayoffPresenter;
import com.hp.linkreadersdk.presenter.PayoffPresenterFactory;

public class ContactAction extends CoinAction {

    public ContactAction(PayoffAction payoffAction, Activity context) {
        super(payoffAction, context);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError, CoinError.CoinNetworkError {
        try {
            // The payoff is tagged as a watermark trigger, while the calendar action tags its
            // payoff as a QR code.
            Payoff payoff = new VCardParser().createPayoff(payoffAction.getData().getvCard(), TriggerType.WATERMARK);
            ContactPayoff contactPayoff = (ContactPayoff) payoff;
            ((PayoffPresenter) PayoffPresenterFactory.findPresenterForPayoff(payoff).get())
                    .presentPayoff(contactPayoff, getContext());
        } catch (ErrorPresenter.PresentationException e) {
            throw CoinError.coinUnexpectedError("Contact payoff presentation error");
        } catch (Exception e) {
            throw CoinError.coinUnexpectedError("Contact payoff coin error");
        }
    }

}
