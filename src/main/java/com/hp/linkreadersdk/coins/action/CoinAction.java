/*
 * Base for coin actions. It holds the payoff action, keeps the activity only through a weak
 * reference, and injects the subclass's fields from the object graph during construction. perform
 * runs the subclass's performAction and rethrows any throwable that is not a CoinError as an
 * unexpected CoinError, after logging it.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;

import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.utils.Log;

import java.lang.ref.WeakReference;

public abstract class CoinAction {

    /**
     * Weak so that a cached action does not keep a finished activity alive.
     */
    private WeakReference<Activity> context;

    protected final PayoffAction payoffAction;

    public CoinAction(PayoffAction payoffAction, Activity activity) {
        this.payoffAction = payoffAction;
        context = new WeakReference<>(activity);
        // Injection runs here so that subclass constructors can use their injected fields right
        // after calling super.
        Injector.getObjectGraph().inject(this);
    }

    /**
     * isFirstRequestedAction is not read in this method.
     */
    public final void perform(boolean isFirstRequestedAction) throws CoinError {
        try {
            performAction();
        } catch (Throwable throwable) {
            if (throwable instanceof CoinError) {
                throw (CoinError) throwable;
            } else {
                Log.e("LIVELINK_SDK", "Error while performing coin action: " + throwable.toString(),
                        CoinError.coinUnexpectedError(payoffAction));
                throw CoinError.coinUnexpectedError(payoffAction);
            }
        }

    }

    public void setContext(Activity context) {
        this.context = new WeakReference<>(context);
    }

    public Activity getContext() {
        // Returns null once the activity has been collected; CoinActionFactory calls setContext
        // with the caller's activity on every lookup to keep this current.
        return context.get();
    }

    protected abstract void performAction() throws CoinError.CoinUnexpectedError, CoinError.CoinNetworkError;
}
