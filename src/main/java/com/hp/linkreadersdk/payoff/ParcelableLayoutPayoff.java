/*
 * Lets a LayoutPayoff2 travel in a Parcel by writing the whole object with writeSerializable and
 * reading it back with readSerializable, which yields a new deserialized instance. The getters
 * read fields from the payoff's nested content data.
 */
package com.hp.linkreadersdk.payoff;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.payoff.builders.LayoutPayoff2;

public class ParcelableLayoutPayoff implements Parcelable {
    /**
     * Android's Parcel machinery uses CREATOR to rebuild instances, and it delegates to the
     * protected Parcel constructor below.
     */
    public static final Creator<ParcelableLayoutPayoff> CREATOR = new Creator<ParcelableLayoutPayoff>() {
        @Override
        public ParcelableLayoutPayoff createFromParcel(Parcel source) {
            return new ParcelableLayoutPayoff(source);
        }

        @Override
        public ParcelableLayoutPayoff[] newArray(int size) {
            return new ParcelableLayoutPayoff[size];
        }
    };
    private LayoutPayoff2 lrLayoutPayoff;


    public ParcelableLayoutPayoff(LayoutPayoff2 lrLayoutPayoff) {
        this.lrLayoutPayoff = lrLayoutPayoff;
    }

    public LayoutPayoff2 getLrLayoutPayoff() {
        return lrLayoutPayoff;
    }

    public void setLrLayoutPayoff(LayoutPayoff2 lrLayoutPayoff) {
        this.lrLayoutPayoff = lrLayoutPayoff;
    }

    /**
     * Follows data, then content, then data again; only when the top-level getData() is null does
     * it return an empty string instead.
     */
    public String getContentURL() {
        return lrLayoutPayoff.getData() != null ? lrLayoutPayoff.getData().getContent().getData().getURL() : "";
    }

    public String getImageURL() {
        return lrLayoutPayoff.getData() != null ? lrLayoutPayoff.getData().getContent().getData().getImageURL() : "";
    }

    public boolean isFullscreen() {
        // Takes the same path as getContentURL; a null top-level data counts as false.
        return lrLayoutPayoff.getData() != null ? lrLayoutPayoff.getData().getContent().getData().isFullscreen() : false;
    }

    public boolean isAutoplay() {
        return lrLayoutPayoff.getData() != null ? lrLayoutPayoff.getData().getContent().getData().isAutoplay() : false;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The payoff goes in as one serialized value, so the Parcel constructor must read exactly
        // one value with readSerializable.
        dest.writeSerializable(this.lrLayoutPayoff);
    }

    protected ParcelableLayoutPayoff(Parcel in) {
        this.lrLayoutPayoff = (LayoutPayoff2) in.readSerializable();
    }


}
