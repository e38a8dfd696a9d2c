package com.hp.linkreadersdk.hpreveal;

import com.hp.linkreadersdk.payload.LRUid;
import com.hp.linkreadersdk.payoff.Payoff;

/**
 * Receives what headless reading finds. A false return from handleUID or handlePayoff leaves the
 * trigger or payoff to the library itself.
 */
public interface HPRevealCallback {

    boolean handleUID(LRUid lrUid);

    boolean handlePayoff(Payoff payoff);

    void didFailWithError(Exception exception);
}
