/*
 * SMS payoff holding a phone number and a message body, both fixed at construction, plus the
 * trigger source kept by the base class.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Sms;

public class SmsPayoff extends PayoffBase implements Sms {
    private final String phoneNumber;
    private final String message;

    public SmsPayoff( String address, String message, TriggerType source ) {
        super(source);
        // The constructor's address argument is stored as the phone number.
        this.phoneNumber = address;
        this.message = message;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public PayoffType getPayoffType() {
        return PayoffType.SMS;
    }
}
