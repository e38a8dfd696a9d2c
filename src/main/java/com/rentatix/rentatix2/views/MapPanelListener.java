package com.rentatix.rentatix2.views;

/**
 * Told by a CyclicViewFlipper which of its panels (a list or a map) it shows.
 */
public interface MapPanelListener {

    /**
     * The flipper turned to the panel at this index.
     */
    void onTabChanged(int tabId);

    /**
     * The flip is over: the button that flips may be used again.
     */
    void enableMapButton(int hasAuras);
}
