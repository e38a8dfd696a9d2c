package com.hp.linkreadersdk.payoff;

/**
 * Payoff that opens a web address.
 */
public interface Web extends Payoff {

    String getUrl();

    Boolean isExternal();
}
