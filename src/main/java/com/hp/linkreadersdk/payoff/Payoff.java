package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;

import java.io.Serializable;

/**
 * Common base of all payoffs. It is Serializable so implementations can be written whole.
 */
public interface Payoff extends Serializable {

    /**
     *
     * @return the detected source
     */
    TriggerType getSource();

    /**
     *
     * @return the payoff type
     */
    PayoffType getPayoffType();
}
