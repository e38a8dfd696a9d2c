/*
 * A FrameLayout that adds no behaviour of its own; the context-and-attributes constructor is what
 * layout inflation calls.
 */
package com.hp.linkreadersdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The scanning screen's camera view.
 */
public class LinkReaderCameraView extends FrameLayout {

    public LinkReaderCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
