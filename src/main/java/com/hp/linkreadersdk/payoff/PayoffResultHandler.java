/*
 * Launches the activity named by a resolve intent for a result and, when that activity returns,
 * shows a dialog for any error it reported. Request code 1 ties the two calls together: only
 * results carrying that code and RESULT_OK are examined. The "error" extra is then sent to the
 * ErrorPresenter overload that matches its runtime type.
 */
package com.hp.linkreadersdk.payoff;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.ResolveStatus;

import java.io.Serializable;

import javax.inject.Inject;

public class PayoffResultHandler {

    public static final int PAYOFF_ACTIVITY_REQUEST_CODE = 1;

    @Inject
    DialogsControl dialogsControlCreator;

    public void startPayoffActivityForResult(AppCompatActivity appCompatActivity, Intent resolveIntent) {
        // A null activity makes the call a no-op rather than throwing.
        if (null != appCompatActivity) {
            appCompatActivity.startActivityForResult(resolveIntent, PAYOFF_ACTIVITY_REQUEST_CODE);
        }
    }

    public void handlePayoffActivityResult(int requestCode, int resultCode, Intent data, AppCompatActivity host) {
        if (requestCode == PAYOFF_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Errors come back inside a successful result; extras of any other Serializable type
            // are ignored.
            Serializable error = data.getSerializableExtra("error");
            if (error != null) {
                ErrorPresenter presenter = new ErrorPresenter();
                if (error instanceof ResolveStatus.StatusCode) {
                    presenter.presentErrorMessage((ResolveStatus.StatusCode) error, host);
                } else if (error instanceof PayoffStatus.StatusCode) {
                    presenter.presentErrorMessage((PayoffStatus.StatusCode) error, host);
                } else if (error instanceof ErrorPresenter.PresentationStatus) {
                    presenter.presentErrorMessage((ErrorPresenter.PresentationStatus) error, host);
                }

            }
        }
    }

}
