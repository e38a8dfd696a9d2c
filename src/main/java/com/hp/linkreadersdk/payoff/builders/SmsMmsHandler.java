/*
 * Handles string payloads recognised as SMS or MMS URIs. createPayoff checks SMS before MMS and
 * pulls the number and optional message from the string using the matching smsto or mmsto pattern.
 * It builds an SmsPayoff or MmsPayoff only when the number passes Android's phone-number pattern,
 * and otherwise throws PayoffParseException. Input that is not a string, or that neither type
 * recognises, yields null.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.util.Patterns;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

public class SmsMmsHandler implements PayoffHandler
{
    private SmsParser smsParser = new SmsParser();
    private MmsParser mmsParser = new MmsParser();

    @Override
    public boolean canHandle(final Object rawData)
    {
        if (rawData instanceof String)

        {
            final String dataString = (String) rawData;
            return QRCodeKnownTypes.SMS.uriHasType(dataString, null) || QRCodeKnownTypes.MMS.uriHasType(dataString, null);
        }
        return false;
    }

    @Override
    public Payoff createPayoff(final Object rawData, final TriggerType triggerType) throws PayoffParseException
    {
        Payoff payoff = null;
        String phoneNumber = "";
        String message = "";

        if (rawData instanceof String)
        {
            String dataString = (String) rawData;
            if (QRCodeKnownTypes.SMS.uriHasType(dataString, null))
            {
                phoneNumber = smsParser.getSmsNumber(dataString);
                message =smsParser.getSmsMessage(dataString);
                // A string recognised as SMS but without an smsto: part gives an empty number,
                // which fails this check and raises PayoffParseException.
                if (Patterns.PHONE.matcher(phoneNumber).matches())
                    payoff = new SmsPayoff(phoneNumber,message,triggerType);
                else throw new PayoffParseException();
            }
            else if (QRCodeKnownTypes.MMS.uriHasType(dataString, null))
            {
                phoneNumber = mmsParser.getMmsNumber(dataString);
                message =mmsParser.getMmsMessage(dataString);
                if (Patterns.PHONE.matcher(phoneNumber).matches())
                    payoff = new MmsPayoff(dataString,phoneNumber,message,triggerType);
                else throw new PayoffParseException();
            }
        }

        return payoff;
    }

    enum SmsPattern
    {
        /**
         * Case-insensitive, with the greedy .* making the last smsto: in the string start the
         * match. Group 1 is the number, ending at a backslash, semicolon or colon; group 2, after
         * a colon, is the message up to a backslash or semicolon. Example: SMSTO:12345:hi gives
         * 12345 and hi, while smsto:12345 leaves group 2 null.
         */
        SMSTOPATTERN("(?i).*smsto:([^\\\\;:]*)(?::([^\\\\;]*)?)?");

        public final String pattern;

        private SmsPattern(final String pattern)
        {
            this.pattern = pattern;
        }
    }

    enum MmsPattern
    {
        /**
         * Same shape as the SMS pattern, but with the mmsto: prefix.
         */
        MMSTOPATTERN("(?i).*mmsto:([^\\\\;:]*)(?::([^\\\\;]*)?)?");

        public final String pattern;

        private MmsPattern(final String pattern)
        {
            this.pattern = pattern;
        }
    }

    /**
     * Each getter runs the full match again, so the pattern is applied twice per payload.
     */
    private class SmsParser
    {
        RegexHelper matcher = new RegexHelper();

        public String getSmsNumber(final String dataString)
        {
            String [] groups= matcher.matchGroups(SmsPattern.SMSTOPATTERN.pattern, dataString, 2);
            // An empty array means no match, which gives an empty number.
            return groups.length > 0 ? groups[0] : "";
        }
        public String getSmsMessage(final String dataString)
        {
            String [] groups= matcher.matchGroups(SmsPattern.SMSTOPATTERN.pattern, dataString, 2);
            String message = "";
            if(groups.length > 1)
            {
                message = groups[1];
                // An absent message group comes back null and is normalised to the empty string,
                // so the payoff never carries a null message.
                if(message == null) message = "";
            }
            return message;
        }
    }

    private class MmsParser
    {
        RegexHelper matcher = new RegexHelper();

        public String getMmsNumber(final String dataString)
        {
            String [] groups= matcher.matchGroups(MmsPattern.MMSTOPATTERN.pattern, dataString, 2);
            return groups.length > 0 ? groups[0] : "";
        }
        public String getMmsMessage(final String dataString)
        {
            String [] groups= matcher.matchGroups(MmsPattern.MMSTOPATTERN.pattern, dataString, 2);
            String message = "";
            if(groups.length > 1)
            {
                message = groups[1];
                // Same normalisation as for SMS: a missing message becomes the empty string.
                if(message == null) message = "";
            }
            return message;
        }
    }



}
