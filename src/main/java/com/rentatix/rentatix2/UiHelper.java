package com.rentatix.rentatix2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * The older version's UI helpers.
 */
public final class UiHelper {

    private UiHelper() {
    }

    /**
     * The pixels of dp density-independent pixels on the resources' display.
     */
    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Whether the screen is a tablet's: large or larger.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Lets a going view's background drawable go (null is let be).
     */
    public static void releaseBackground(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setCallback(null);
            }
            view.setBackground(null);
        }
    }

    /**
     * Counts one more viewing of the guide, in the preferences "rentatixPrefs" under
     * "rentatixSeenNewFirstTimeGuide_" and its name: above 0 it has been seen.
     */
    public static void markGuideSeen(String guide, Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("rentatixPrefs", 0);
        String key = "rentatixSeenNewFirstTimeGuide_" + guide;
        preferences.edit().putInt(key, Math.max(preferences.getInt(key, 0), 0) + 1).apply();
    }

    /**
     * A short toast of the text.
     */
    public static Toast shortToast(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Whether the touch lies outside the view on the screen (a null view has no inside).
     */
    public static boolean isTouchOutside(MotionEvent event, View view) {
        if (view == null) {
            return true;
        }
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return event.getRawX() < origin[0] || event.getRawX() >= origin[0] + view.getWidth()
                || event.getRawY() < origin[1] || event.getRawY() >= origin[1] + view.getHeight();
    }
}
