package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;

/**
 * Shared base that stores the trigger type that produced a payoff; getSource returns null for
 * payoffs built through the no-argument constructor.
 */
public abstract class PayoffBase implements Payoff {
    private TriggerType source = null;

    PayoffBase() {}

    PayoffBase( TriggerType source ) {
        this.source = source;
    }

    @Override
    public TriggerType getSource() {
        return source;
    }
}
