/*
 * Stores and reads one boolean flag in the app's package-named SharedPreferences that records
 * whether the first-time walkthrough has finished.
 */
package com.rentatix.rentatix4.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper for the First Time Walkthrough.
 *
 */
public class FirstTimeWalkthroughHelper {
    private static final String FTWT_KEY = "FirstTimeWalkThroughDone";

    public static void markFTWT(Context context) {
        SharedPreferences.Editor sharedPrefsEditor = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        sharedPrefsEditor.putBoolean(FTWT_KEY, true);
        sharedPrefsEditor.apply();
    }

    /**
     * Defaults to false, so a fresh install or cleared app data reads as not done; nothing here
     * resets the flag once it is marked.
     */
    public static boolean isFTWTDone(final Context context) {
        return context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(FTWT_KEY, false);
    }

}
