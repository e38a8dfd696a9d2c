package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.PayoffDataContent;

import java.util.List;

/**
 * Rich payoff: a labelled content with its actions (coins).
 */
public interface Layout extends Payoff {

    Number getVersion();

    String getLabel();

    List<PayoffAction> getActions();

    PayoffDataContent getContent();

    String getAnalyticID();
}
