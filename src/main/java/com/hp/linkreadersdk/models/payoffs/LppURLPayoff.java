/*
 * The URL variant of LppPayoff, carrying a name and a web address. ResolverResultToPayoffFactory
 * uses only the url, to build a WebPayoff. When parcelled, the name is written before the url, and
 * CREATOR reads them back in that same order; reading them in another order would swap the two
 * fields.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

/**
 * URL payoff: a named web address.
 */
public class LppURLPayoff implements Parcelable, LppPayoff {

    private String name;
    private String url;

    @Override
    public LppPayoffType getLppPayoffType() {
        // The type is fixed, which routes this payoff to the URL branch of the factory's switch.
        return LppPayoffType.URL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(name);
        dest.writeValue(url);
    }

    public static final Creator<LppURLPayoff> CREATOR = new Creator<LppURLPayoff>() {

        @Override
        public LppURLPayoff createFromParcel(Parcel in) {
            LppURLPayoff instance = new LppURLPayoff();
            instance.name = (String) in.readValue((String.class.getClassLoader()));
            // This must follow the name read, to mirror the write order in writeToParcel.
            instance.url = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppURLPayoff[] newArray(int size) {
            return new LppURLPayoff[size];
        }
    };
}
