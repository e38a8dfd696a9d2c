/*
 * ToggleButton subclass adding no behaviour; its (Context, AttributeSet) constructor lets layout
 * XML inflate it.
 */
package com.hp.linkreadersdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The scanning screen's torch switch.
 */
public class FlashButton extends ToggleButton {

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
