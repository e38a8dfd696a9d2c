/*
 * Turns string payloads accepted by the URL type check into web payoffs. It tries three forms in
 * order: a plain web URL, a case-insensitive "urlto:" prefix followed by a web URL, and any other
 * URL-typed string whose part before the first "?" is a web URL. Any other string raises
 * MalformedPayoffException, while a non-string payload returns null.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.util.Patterns;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

class UrlPayoffParser implements PayoffHandler {

    private static String urlPrefix = "urlto:";

    @Override
    public boolean canHandle( Object payload ) {
        return payload instanceof String && QRCodeKnownTypes.URL.uriHasType((String)payload, null);
    }

    @Override
    public Payoff createPayoff( Object payload, TriggerType triggerType ) throws MalformedPayoffException {
        Payoff payoff = null;
        if ( payload instanceof String) {

            // if url has valid pattern - create WebPayoff
            String payloadUri = (String)payload;
            if ( Patterns.WEB_URL.matcher(payloadUri).matches() ) {
                payoff = new WebPayoff((String)payload, triggerType);
            }
            else if ( payloadUri.toLowerCase().startsWith(urlPrefix) ) {
                // Example: "URLTO:  abc " drops its six-character prefix and the surrounding
                // spaces, leaving "abc" to be pattern-checked and used as the URL.
                payloadUri = payloadUri.substring(urlPrefix.length()).trim();
                if ( Patterns.WEB_URL.matcher(payloadUri).matches() ) {
                    payoff = new WebPayoff(payloadUri, triggerType);
                }
                else {
                    throw new MalformedPayoffException();
                }
            }
            else if ( QRCodeKnownTypes.URL.uriHasType(payloadUri, null) ) {
                // Only the text before the first "?" is pattern-checked, but the full original
                // payload, query included, becomes the payoff URL.
                String[] parts = payloadUri.split("\\?");
                if ( Patterns.WEB_URL.matcher(parts[0]).matches() ) {
                    payoff = new WebPayoff((String)payload, triggerType);
                }
                else {
                    throw new MalformedPayoffException();
                }
            }
            else {
                throw new MalformedPayoffException();
            }
        }
        return payoff;
    }
}
