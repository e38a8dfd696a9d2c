/*
 * Package-private, immutable payoff holding one shared text, which getSharedTextOrEmail returns as
 * is; its payoff type is always SHARE.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Share;

class SharePayoff extends PayoffBase implements Share
{

    private final String sharedText;

    public SharePayoff(final String sharedText, final TriggerType triggerType)
    {
        super(triggerType);
        this.sharedText = sharedText;
    }

    @Override
    public String getSharedTextOrEmail()
    {
        return sharedText;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.SHARE;
    }

}
