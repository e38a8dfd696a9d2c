/*
 * Asks the package manager which activities accept a send intent built from the action's URL and
 * text. The same URL, text and app list then go to the ChooseApplicationDialog, so the dialog
 * offers only apps that matched. An empty list throws a CoinUnexpectedError for the action.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.dialog.ChooseApplicationDialog;
import com.hp.linkreadersdk.utils.ChooseApplicationDialogFactory;
import com.hp.linkreadersdk.utils.ShareIntentFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Shares the action's web address through the app the user picks from the library's dialog.
 */
public class ShareAction extends CoinAction {
    /**
     * Both factories are set by injection, not by the constructor, so they must be injected before
     * performAction runs.
     */
    @Inject
    ShareIntentFactory shareIntentFactory;
    @Inject
    ChooseApplicationDialogFactory chooseApplicationDialogFactory;

    public ShareAction(PayoffAction payoffAction, Activity activity) {
        super(payoffAction, activity);
    }

    @Override
    protected void performAction() throws CoinError.CoinUnexpectedError {
        String content = payoffAction.getData().getURL();
        String label = payoffAction.getData().getText();
        // Flags of 0 apply no extra filter to the query.
        List<ResolveInfo> applications = getContext().getPackageManager()
                .queryIntentActivities(shareIntentFactory.createSendIntent(content, label), 0);
        // With no app to take the text there is nothing to offer.
        if (applications.isEmpty()) {
            throw CoinError.coinUnexpectedError(payoffAction);
        }
        // The cast throws ClassCastException unless the action's context is a FragmentActivity.
        // The dialog is tagged with its class's simple name.
        chooseApplicationDialogFactory.create(content, label, applications)
                .show(((FragmentActivity) getContext()).getSupportFragmentManager(), ChooseApplicationDialog.class.getSimpleName());
    }
}
