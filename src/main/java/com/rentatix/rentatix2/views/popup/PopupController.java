package com.rentatix.rentatix2.views.popup;

import android.view.View;

/**
 * The popups over a screen: closeAll closes them all, and back closes the one that is open.
 */
public class PopupController {

    private final View[] popups;

    public PopupController(View... popups) {
        this.popups = popups;
    }

    public void closeAll() {
        for (View popup : popups) {
            if (popup != null) {
                popup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the popup that is open, if one is.
     *
     * @return whether one was open
     */
    public boolean handleBack() {
        for (View popup : popups) {
            if (popup != null && popup.getVisibility() == View.VISIBLE) {
                popup.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }
}
