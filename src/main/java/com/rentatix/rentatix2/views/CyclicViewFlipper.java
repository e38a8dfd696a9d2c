package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A flipper between panels (a list and a map) that goes round from the last to the first, and tells its
 * listener of each panel it turns to.
 */
public class CyclicViewFlipper extends ViewFlipper {

    private MapPanelListener listener;

    public CyclicViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setListener(MapPanelListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        if (listener != null) {
            listener.onTabChanged(getDisplayedChild());
            listener.enableMapButton(getDisplayedChild());
        }
    }
}
