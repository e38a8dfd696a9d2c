package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

/**
 * A payoff as the LPP resolver returns it; the type tells which class it is.
 */
public interface LppPayoff extends Parcelable {
    LppPayoffType getLppPayoffType();
}
