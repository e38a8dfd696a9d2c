/*
 * An LppPayoff variant that always reports the ERROR type and carries a message.
 * ResolverResultToPayoffFactory turns this type into an INVALID_PAYOFF error without the message.
 * Only errorMessage is parcelled, and it is written and read through writeValue and readValue.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

/**
 * Stands for a payoff that could not be used; the message says why.
 */
public class LppPayoffError implements Parcelable, LppPayoff {

    private String errorMessage;

    @Override
    public LppPayoffType getLppPayoffType() {
        // The type is fixed whatever the message is, which sends this payoff down the ERROR branch
        // of the factory's switch.
        return LppPayoffType.ERROR;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(errorMessage);
    }

    public static final Creator<LppPayoffError> CREATOR = new Creator<LppPayoffError>() {

        @Override
        public LppPayoffError createFromParcel(Parcel in) {
            LppPayoffError instance = new LppPayoffError();
            // This reads the single value written by writeToParcel; a null message stays null.
            instance.errorMessage = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppPayoffError[] newArray(int size) {
            return new LppPayoffError[size];
        }
    };
}
