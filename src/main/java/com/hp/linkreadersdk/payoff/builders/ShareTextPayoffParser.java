/*
 * Recognizes JSON payloads whose "action" is "share" and turns them into a share payoff that
 * carries the content text. Both methods parse with Gson and swallow every exception. Non-JSON
 * input or a missing action therefore yields false or null rather than an error.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.google.gson.Gson;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;

public class ShareTextPayoffParser implements PayoffHandler {

    @Override
    public boolean canHandle( Object payload ) {
        boolean canHandle = false;
        if ( payload instanceof String ) {
            try {
                // A missing action leaves the field null, so equals throws NullPointerException,
                // which the catch turns into false.
                canHandle = new Gson().fromJson((String)payload, ShareEnvelope.class).action.equals("share");
            }
            catch ( Exception ignored ) {}
        }
        return canHandle;
    }

    @Override
    public Payoff createPayoff( Object payload, TriggerType triggerType ) {
        Payoff payoff = null;
        if ( payload instanceof String ) {
            try {
                ShareEnvelope envelope = new Gson().fromJson((String)payload, ShareEnvelope.class);
                if ( envelope.action.equals("share") ) {
                    // A missing content object throws here, and the catch below turns that into a
                    // null result.
                    payoff = new SharePayoff(envelope.content.text, triggerType);
                }
            }
            catch ( Exception ignored ) {}
        }
        return payoff;
    }

    class ShareEnvelope {
        String action;
        ShareContent content;

        class ShareContent {
            String text;
        }
    }
}
