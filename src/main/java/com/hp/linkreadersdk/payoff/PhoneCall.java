package com.hp.linkreadersdk.payoff;

import java.util.List;

/**
 * Payoff that dials a number; also a contact's telephone entry.
 */
public interface PhoneCall extends Payoff {

    String getPhoneNumber();

    List<String> getTypes();
}
