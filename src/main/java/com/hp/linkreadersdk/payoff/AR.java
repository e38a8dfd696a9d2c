package com.hp.linkreadersdk.payoff;

import java.util.Map;

/**
 * Payoff that opens an aura in the host's AR view.
 */
public interface AR extends Payoff {

    Map<String, Object> getData();

    String getAuraId();

    String getVersion();

    String getUrl();
}
