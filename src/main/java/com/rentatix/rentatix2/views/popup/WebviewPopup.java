package com.rentatix.rentatix2.views.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The AR screen's social popup over the camera's picture.
 */
public class WebviewPopup extends FrameLayout {

    public WebviewPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
