/*
 * Builds an EmailPayoff from a string that the known-type checks mark as either an email message
 * or a plain email address. Message strings go through EmailMessageReader, which extracts
 * recipient, subject and body with the EmailMessagePattern regexes. Address strings go through
 * EmailAddressReader and get an empty subject and body. In both cases validateAddresses checks the
 * recipient list before the payoff is made, and every failure surfaces as PayoffParseException.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.util.Patterns;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;

public class EmailPayoffParser implements PayoffHandler {

    EmailMessageReader messageReader = new EmailMessageReader();
    EmailAddressReader addressReader = new EmailAddressReader();

    @Override
    public boolean canHandle( Object payoffData ) {
        if(payoffData instanceof String)
            return QRCodeKnownTypes.EMAIL_MESSAGE.uriHasType((String)payoffData,null)||
                    QRCodeKnownTypes.EMAIL_ADDRESS.uriHasType((String)payoffData,null);
       return false;
    }

    @Override
    public Payoff createPayoff( Object payoffData, TriggerType triggerType ) throws PayoffParseException {
        if(payoffData instanceof String) {
            String payoffString = (String)payoffData;
            // The message type is tested first, so a string that passes both checks is treated as
            // a message.
            if (QRCodeKnownTypes.EMAIL_MESSAGE.uriHasType(payoffString,null) ){
                String to = messageReader.getRecipient(payoffString);
                validateAddresses(to);
                return new EmailPayoff( to , messageReader.getSubject(payoffString), messageReader.getBody(payoffString), triggerType);
            }
            if(QRCodeKnownTypes.EMAIL_ADDRESS.uriHasType((String)payoffData,null)){
	            String to = addressReader.getAddress(payoffString);
	            validateAddresses(to);
                return new EmailPayoff( to, "" , "", triggerType);

            }
        }
        return null;
    }

    /**
     * Splits on commas and trims each entry before matching Android's email pattern, so "A, B" is
     * checked as "A" and "B". String.split drops trailing empty entries, so a trailing comma
     * passes. An empty address, or an empty middle entry such as "A,,B", fails.
     */
    public void validateAddresses(String address) throws PayoffParseException {
        String[] emails = address.split(",");
        for(String email:emails){
            if(!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()){
                throw new PayoffParseException();
            }
        }
    }

    private class EmailAddressReader {
        RegexHelper matcher = new RegexHelper();

        public String getAddress( String payoffString ) throws PayoffParseException {
            // The whole string is trimmed before matching, unlike the message readers, which match
            // the raw text.
            Optional<String> matchResult = matcher.matchFirstGroup( EmailAddressPattern.ADDRESS.pattern, payoffString.trim() );
            if (matchResult.isPresent() ) {
                return matchResult.get();
            }else{
	            throw new PayoffParseException();
            }

        }
    }

    private class EmailMessageReader {
        RegexHelper matcher = new RegexHelper();

        /**
         * The recipient is mandatory: a missing "to:" field means PayoffParseException, whereas
         * subject and body fall back to "".
         */
        public String getRecipient( String payoffString ) throws PayoffParseException {
            Optional<String> result = matcher.matchFirstGroup(EmailMessagePattern.RECIPIENT.pattern,payoffString);
            if (result.isPresent() ) {
                return result.get();
            }else{
                throw new PayoffParseException();
            }
        }

        public String getSubject( String payoffString ) {
            Optional<String> result = matcher.matchFirstGroup(EmailMessagePattern.SUBJECT.pattern,payoffString);
            return result.isPresent()?result.get():"";
        }

        public String getBody( String payoffString ) {
            Optional<String> result = matcher.matchFirstGroup(EmailMessagePattern.BODY.pattern,payoffString);
            return result.isPresent()?result.get():"";
        }
    }

    enum EmailMessagePattern {
        /**
         * Each pattern captures the text after its key, up to the first semicolon or backslash,
         * and requires a semicolon to follow. Example: "...to:A,B;sub:Hi;body:Bye;" gives
         * recipient "A,B", subject "Hi" and body "Bye". A body without a closing semicolon is not
         * found and becomes "".
         */
        RECIPIENT(".*to:([^\\\\;]*);.*"),
	    SUBJECT(".*sub:([^\\\\;]*);.*"),
	    BODY(".*body:([^\\\\;]*);.*");

        public final String pattern;

        EmailMessagePattern( String pattern ){
            this.pattern = pattern;
        }
    }

    enum EmailAddressPattern {
        /**
         * (?i) makes the "mailto:" prefix case-insensitive. The capture runs to the first
         * semicolon or backslash, or to the end of the string. Because the leading .* is greedy,
         * the last "mailto:" in the string wins.
         */
        ADDRESS("(?i).*mailto:([^\\\\;]*).*");

        public final String pattern;

        EmailAddressPattern(String pattern){
            this.pattern = pattern;
        }
    }


}
