/*
 * Parcelable augmented-reality payoff holding a free-form data map, a version and a URL. These are
 * set after construction through setters or restored from a parcel. getAuraId reads the "auraId"
 * entry from the map, and getUrl falls back to a fixed default address when no URL was set.
 * Parceling writes data, version and url in that order, and CREATOR reads them back in the same
 * order.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.models.enums.LppPayoffType;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.payoff.AR;

import java.util.Map;

public class ArPayoff extends ParcelablePayoff implements LppPayoff, AR {
    private Map<String, Object> data;
    private String version;
    private String url;

    public void setData( Map<String, Object> data ) {
        this.data = data;
    }

    @Override
    public LppPayoffType getLppPayoffType() {
        return LppPayoffType.AR;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String getAuraId() {
        // An absent key gives null; an entry stored as a non-String type throws ClassCastException
        // at this cast.
        return (String)data.get("auraId");
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getUrl() {
        return null == url ? "https://www.augmented.example" : url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // writeValue tags each value with its type, so null fields come back as null. The order
        // here must match createFromParcel.
        dest.writeValue(data);
        dest.writeValue(version);
        dest.writeValue(url);
    }

    @Override
    public PayoffType getPayoffType() {
        return PayoffType.AR;
    }

    public static final Parcelable.Creator<ArPayoff> CREATOR = new Parcelable.Creator<ArPayoff>() {
        public ArPayoff createFromParcel( Parcel source ) {
            ArPayoff payoff = new ArPayoff();
            // Unchecked cast to the map type. The class loader is used to rebuild the map and its
            // values from the parcel.
            payoff.data = (Map<String, Object>) source.readValue(Map.class.getClassLoader());
            payoff.version = (String) source.readValue(String.class.getClassLoader());
            payoff.url = (String) source.readValue(String.class.getClassLoader());
            return payoff;
        }

        public ArPayoff[] newArray( int size ) {
            return new ArPayoff[size];
        }
    };
}
