/*
 * Immutable MMS payoff holding a phone number and message text, with a payoff type that is always
 * MMS. SmsMmsHandler creates it only after the number passes Android's phone-number pattern, and
 * the message it passes may be empty but is never null.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Mms;

public class MmsPayoff extends PayoffBase implements Mms
{

    private final String phoneNumber;
    private final String message;

    public MmsPayoff(final String url, final String phoneNumber, final String message, final TriggerType triggerType)
    {
        super(triggerType);
        this.phoneNumber = phoneNumber;
        this.message = message;
    }

    @Override
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.MMS;
    }

}
