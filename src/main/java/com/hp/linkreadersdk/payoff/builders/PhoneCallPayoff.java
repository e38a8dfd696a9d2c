/*
 * Phone-call payoff holding a number and a list of type strings; its payoff type is always
 * PHONECALL.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.PhoneCall;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallPayoff extends PayoffBase implements PhoneCall
{

    private final String phoneNumber;
    private List<String> types;


    public PhoneCallPayoff(final String phoneNumber,final TriggerType triggerType)
    {
        super(triggerType);
        this.phoneNumber = phoneNumber;
        // Starts empty; getTypes hands back this same list, so entries a caller adds are seen by
        // every later reader.
        this.types = new ArrayList<String>();
    }

    @Override
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public List<String> getTypes()
    {
        return types;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.PHONECALL;
    }

}
