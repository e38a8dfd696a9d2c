package com.hp.linkreadersdk.payoff;

/**
 * Payoff holding text to share.
 */
public interface Share extends Payoff {

    String getSharedTextOrEmail();
}
