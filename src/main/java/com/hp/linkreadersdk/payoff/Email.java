package com.hp.linkreadersdk.payoff;

/**
 * Payoff that writes an email.
 */
public interface Email extends Payoff {

    String getEmailAddress();

    String getSubject();

    String getBody();
}
