/*
 * One way of showing a payoff. A failure is thrown as ErrorPresenter.PresentationException for the
 * caller to handle.
 */
package com.hp.linkreadersdk.presenter;

import android.content.Context;

import com.hp.linkreadersdk.payoff.Payoff;

/**
 * Shows one kind of payoff.
 */
public interface PayoffPresenter {

    void presentPayoff(Payoff payoff, Context context) throws ErrorPresenter.PresentationException;
}
