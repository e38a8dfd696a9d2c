package com.rentatix.rentatix2.views;

import com.rentatix.rentatix.addaura.Overlay;

/**
 * Told when the user takes the overlay that the overlay details show for a new aura.
 */
public interface HeaderSyncRunnable {

    void onOverlaySelected(Overlay overlay);
}
