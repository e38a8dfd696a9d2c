package com.hp.linkreadersdk;

/**
 * Told about the presentation of a payoff by the library's screens.
 */
public interface PresentationCallback {

    void presentationDidDismiss();

    void presentationWillDismiss();

    void isPresenting();
}
