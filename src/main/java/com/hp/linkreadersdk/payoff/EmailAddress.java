package com.hp.linkreadersdk.payoff;

/**
 * A contact's email address.
 */
public interface EmailAddress {

    String getAddress();

    String getType();

    boolean isPrimary();
}
