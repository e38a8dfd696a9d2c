/*
 * Abstract payoff base that is also Android Parcelable; the no-argument constructor serves
 * creators that rebuild payoffs from a Parcel.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcelable;

import com.hp.linkreadersdk.payload.TriggerType;

public abstract class ParcelablePayoff extends PayoffBase implements Parcelable {
    ParcelablePayoff(final TriggerType triggerType) {
        super(triggerType);
    }

    ParcelablePayoff() {

    }
}
