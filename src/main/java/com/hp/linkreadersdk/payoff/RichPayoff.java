/*
 * Read-only view of a payoff with a layout version, a label and a list of actions.
 */
package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.coins.payoff.PayoffAction;

import java.util.List;

public interface RichPayoff {
    int getLayoutVersion();

    int getActionsCount();

    String getLabel();

    List<PayoffAction> getActions();
}
