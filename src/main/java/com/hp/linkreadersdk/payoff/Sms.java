package com.hp.linkreadersdk.payoff;

/**
 * Payoff that writes a text message.
 */
public interface Sms extends Payoff {

    String getPhoneNumber();

    String getMessage();
}
