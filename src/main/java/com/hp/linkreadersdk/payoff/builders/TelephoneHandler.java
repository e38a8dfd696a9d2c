/*
 * Turns a string recognised as a tel URI into a PhoneCallPayoff. The number is taken from after
 * the tel: prefix, trimmed, and must pass Android's phone-number pattern, or PayoffParseException
 * is thrown. If no tel: is found, or the input is not a string, null is returned and PayoffFactory
 * reports it.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.util.Patterns;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

public class TelephoneHandler implements PayoffHandler
{
    RegexHelper matcher = new RegexHelper();

    @Override
    public boolean canHandle(final Object rawData)
    {
        if (rawData instanceof String)

        {
            final String urlString = (String) rawData;
            return QRCodeKnownTypes.TELEPHONE.uriHasType(urlString, null);
        }
        return false;
    }

    @Override
    public Payoff createPayoff(final Object rawData, final TriggerType triggerType) throws PayoffParseException
    {
        Payoff payoff = null;
        String phoneNumber = "";

        if (rawData instanceof String)
        {
            String urlString = (String) rawData;

            Optional<String> number = matcher.matchFirstGroup(NumberPattern.NUMBER.pattern, urlString);
            if (number.isPresent())
            {
                // Example: for TEL: 12345 the group is " 12345", and trimming it to 12345 lets it
                // pass the phone check.
                phoneNumber = number.get().trim();
                if (Patterns.PHONE.matcher(phoneNumber).matches())
                    payoff = new PhoneCallPayoff(phoneNumber, triggerType);
                else throw new PayoffParseException();
            }
        }

        return payoff;
    }

    enum NumberPattern
    {
        /**
         * The greedy .* makes the last tel: win, and the group runs up to the first backslash or
         * semicolon, so tel:12345;ext=1 yields 12345.
         */
        NUMBER(".*tel:([^\\\\;]*).*");

        public final String pattern;

        private NumberPattern(final String pattern)
        {
            this.pattern = pattern;
        }
    }

}
