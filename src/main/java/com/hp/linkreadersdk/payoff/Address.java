package com.hp.linkreadersdk.payoff;

import java.util.List;

/**
 * A contact's postal address.
 */
public interface Address {

    String getAddress();

    List<String> getTypes();

    boolean isPrimary();
}
