/*
 * Carries presentation lifecycle events between components through system broadcasts. Every event
 * is sent with the action "com.hp.linkreadersdk.presentation.dismiss", and an extra under a fixed
 * key names the event. The receiver registered here matches that extra against the did-dismiss,
 * will-dismiss and presenting values and calls the matching PresentationCallback method. The
 * receiver is returned so the caller can unregister it later.
 */
package com.hp.linkreadersdk.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hp.linkreadersdk.PresentationCallback;

public class PresentationBroadcastEvents {
    public static BroadcastReceiver registerDismissBroadcastReceiver(final PresentationCallback presentationCallback, Context context) {
        BroadcastReceiver webPresentationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event value is compared without regard to case. A missing extra, or a value
                // that matches none of the three, is ignored without any callback.
                String dismissMsg = intent.getStringExtra("com.hp.linkreadersdk.presentation.dismiss.action");
                if (dismissMsg != null && dismissMsg.equalsIgnoreCase("com.hp.linkreadersdk.presentation.did.dismiss")) {
                    presentationCallback.presentationDidDismiss();
                } else if (dismissMsg != null && dismissMsg.equalsIgnoreCase("com.hp.linkreadersdk.presentation.will.dismiss")) {
                    presentationCallback.presentationWillDismiss();
                } else if (dismissMsg != null && dismissMsg.equalsIgnoreCase("com.hp.linkreadersdk.presentation.presenting")) {
                    presentationCallback.isPresenting();
                }
            }
        };
        // Registers on the context passed in. Every broadcast with this action, whichever event it
        // carries, reaches this one receiver.
        context.registerReceiver(webPresentationReceiver, new IntentFilter("com.hp.linkreadersdk.presentation.dismiss"));
        return webPresentationReceiver;
    }

    public static void sendDidDismissEvent(Context context) {
        // The action must stay equal to the receiver's IntentFilter action, and the extra key must
        // stay equal to the key read in onReceive. Otherwise the event is never delivered.
        Intent webPresentationIntent = new Intent("com.hp.linkreadersdk.presentation.dismiss");
        webPresentationIntent.putExtra("com.hp.linkreadersdk.presentation.dismiss.action", "com.hp.linkreadersdk.presentation.did.dismiss");
        context.sendBroadcast(webPresentationIntent);
    }

    public static void sendIsPresentingEvent(Context context) {
        // Uses the same action and key as the dismiss event, and differs only in the value, which
        // becomes an isPresenting call.
        Intent webPresentationIntent = new Intent("com.hp.linkreadersdk.presentation.dismiss");
        webPresentationIntent.putExtra("com.hp.linkreadersdk.presentation.dismiss.action", "com.hp.linkreadersdk.presentation.presenting");
        context.sendBroadcast(webPresentationIntent);
    }
}
