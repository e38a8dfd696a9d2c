/*
 * Sets a text view's typeface from the app's font assets, picking the bold or the book face from
 * the layout's android:textStyle. Each face is read from the assets once and kept in a static map
 * for every later view.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the Gotham views their face from the app's assets: Gotham bold where the layout's android:textStyle
 * is bold, Gotham book otherwise.
 */
public final class FontApplier {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final Map<String, Typeface> faces = new HashMap<String, Typeface>();

    private FontApplier() {
    }

    public static void apply(TextView view, Context context, AttributeSet attrs) {
        // Read from the Android namespace; with no attributes the style is normal. Bold italic (3)
        // still has the bold bit, so it gets the bold face.
        int style = attrs == null ? Typeface.NORMAL : attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL);
        view.setTypeface(face(context, (style & Typeface.BOLD) != 0 ? "fonts/Gotham-Bold.ttf" : "fonts/Gotham-Book.ttf"));
    }

    /**
     * Synchronized because the map is static and shared by every call.
     */
    private static synchronized Typeface face(Context context, String asset) {
        Typeface face = faces.get(asset);
        if (face == null) {
            face = Typeface.createFromAsset(context.getAssets(), asset);
            faces.put(asset, face);
        }
        return face;
    }
}
