/*
 * Contract for turning scanned data of a given trigger type into a Payoff, failing with a build or
 * parse exception.
 */
package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.payoff.builders.PayoffException;
import com.hp.linkreadersdk.payoff.builders.PayoffParseException;
import com.hp.linkreadersdk.payload.TriggerType;

public interface PayoffFactoryInterface {
    Payoff payoffForData(Object data, TriggerType triggerType) throws PayoffException, PayoffParseException;
}
