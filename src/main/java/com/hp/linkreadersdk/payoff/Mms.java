package com.hp.linkreadersdk.payoff;

/**
 * Payoff that writes a multimedia message.
 */
public interface Mms extends Payoff {

    String getPhoneNumber();

    String getMessage();
}
