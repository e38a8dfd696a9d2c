/*
 * Contact-card payoff. Telephones use the PhoneCall interface, so each telephone entry is also a
 * Payoff.
 */
package com.hp.linkreadersdk.payoff;

import java.util.List;

/**
 * Payoff holding a contact card.
 */
public interface Contact extends Payoff {

    String getName();

    String getJobTitle();

    String getCompanyName();

    List<PhoneCall> getTelephones();

    List<Address> getAddresses();

    List<EmailAddress> getEmailAddresses();

    String getNote();
}
