/*
 * Routes a scanned payoff to the presenter that the factory finds for it. Presentation failures
 * become error screens through an injected error presenter. When no presenter exists, it
 * broadcasts a dismiss event and logs the payoff type. The two-argument constructor supplies the
 * collaborators that presentError and canPresentPayoff use.
 */
package com.hp.linkreadersdk;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.presenter.PayoffPresenter;
import com.hp.linkreadersdk.presenter.PayoffPresenterFactory;
import com.hp.linkreadersdk.presenter.PresentationBroadcastEvents;
import com.hp.linkreadersdk.utils.Log;

public class Presenter {
    private ErrorPresenter errorPresenter;
    private LinkReaderManager linkReaderManager;

    public Presenter() {}

    public void presentPayoff( Payoff payoff, Context activity ) {
        // The factory returns an Optional; an absent value means no registered presenter handles
        // this payoff's type.
        Optional<PayoffPresenter> presenter = PayoffPresenterFactory.findPresenterForPayoff(payoff);
        if ( presenter.isPresent() ) {
            try {
                presenter.get().presentPayoff(payoff, activity);
            }catch ( ErrorPresenter.PresentationException ex ) {
                // The error presenter needs an AppCompatActivity; other contexts only log the failure.
                if ( activity instanceof AppCompatActivity ) {
                    presentError(ex.getPresentationStatus(),(AppCompatActivity)activity);
                } else {
                    Log.d( "LIVELINK_SDK", "Cannot present error without an AppCompatActivity: " + ex.getPresentationStatus(), null );
                }
            }
        }
        else {
            // The dismiss event goes out even though nothing was shown, so a listener waiting for
            // presentation to end still receives it.
            PresentationBroadcastEvents.sendDidDismissEvent(activity);
            Log.d( "LIVELINK_SDK", "There is no presenter capable of handling payoff type: " + payoff.getPayoffType().name(), null );
        }
    }

    public Presenter( ErrorPresenter payoffErrorPresenter, LinkReaderManager linkReaderManager ) {
        this.errorPresenter = payoffErrorPresenter;
        this.linkReaderManager = linkReaderManager;
    }

    public boolean canPresentPayoff( Payoff payoff ) {
        // Both conditions must hold: a presenter exists for the payoff, and the manager reports
        // that it is authorized.
        return PayoffPresenterFactory.hasPresenter(payoff) && linkReaderManager.isAuthorized();
    }

    public boolean hasPresenter( Payoff payoff ) {
        // Unlike canPresentPayoff, this ignores authorization and asks only the factory.
        return PayoffPresenterFactory.hasPresenter(payoff);
    }

    public void presentError( ErrorPresenter.PresentationStatus status, AppCompatActivity activity ) {
        errorPresenter.presentErrorMessage(status, activity);
    }
}
