/*
 * Accepts a coins Payoff object and wraps its private data map, public data map and version in a
 * CustomDataPayoff. canHandle requires both maps to be present. createPayoff then declines,
 * returning null, when the private data carries a secureLabelUrl entry.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payload.TriggerType;

import java.util.Map;

 class CustomDataParser implements PayoffHandler {

    public boolean canHandle(Object payoffData) {

        // Only the coins Payoff type qualifies; strings and every other type are refused.
        if (payoffData instanceof com.hp.linkreadersdk.coins.payoff.Payoff){

            com.hp.linkreadersdk.coins.payoff.Payoff lppPayoff = (com.hp.linkreadersdk.coins.payoff.Payoff) payoffData;

            if(isNotNull(lppPayoff.getData(),lppPayoff.getPublicData() )) {
                return true;
            }

        }
        return false;
    }

    private boolean isNotNull(Map<String, Object> data, Map<String, Object> publicData) {
        return  (data !=null && publicData !=null);
    }

    /**
     * Assumes canHandle passed first: getData() must be non-null here, because isNotSecure looks
     * up a key in it.
     */
    public Payoff createPayoff(Object payoffData, TriggerType payloadType) throws PayoffParseException {
        if(payoffData instanceof com.hp.linkreadersdk.coins.payoff.Payoff){
            com.hp.linkreadersdk.coins.payoff.Payoff lppPayoff = (com.hp.linkreadersdk.coins.payoff.Payoff) payoffData;
            if(isNotSecure(lppPayoff.getData())) {
                return new CustomDataPayoff(lppPayoff.getData(),lppPayoff.getPublicData(), payloadType, lppPayoff.getVersion());
            }
        }
        return null;
    }

    private boolean isNotSecure( Map<String, Object> data ) {
        // Any non-null value under this key makes the payoff unhandled here; only its presence
        // matters, not its content.
        return data.get( "secureLabelUrl" ) == null;
    }

}
