/*
 * Contract for one payoff source: PayoffFactory calls createPayoff only after canHandle has
 * accepted the same raw data.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;

public interface PayoffHandler
{
    public boolean canHandle(Object rawData);

    public Payoff createPayoff(Object rawData, TriggerType triggerType) throws PayoffParseException,PayoffException;
}
