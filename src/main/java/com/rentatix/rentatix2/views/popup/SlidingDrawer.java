package com.rentatix.rentatix2.views.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The AR screen's info pane, a popup over the camera's picture.
 */
public class SlidingDrawer extends FrameLayout {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
