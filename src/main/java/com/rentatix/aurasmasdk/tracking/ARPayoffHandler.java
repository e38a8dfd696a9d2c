package com.rentatix.aurasmasdk.tracking;

import com.hp.linkreadersdk.payoff.AR;

/**
 * Implemented by code that acts on each AR payoff passed to handleARPayoff.
 */
public interface ARPayoffHandler {

    /**
     * Handles an AR Payoff
     *
     * @param ar The AR payoff to handle
     */
    void handleARPayoff(AR ar);
}
