/*
 * Parcelable web-link payoff holding a single URL. The no-argument constructor exists for CREATOR,
 * which fills the URL straight from the parcel. Only the URL is written and read back. isExternal
 * returns null rather than true or false.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Web;

public class WebPayoff extends ParcelablePayoff implements Web {
    private String url;

    public WebPayoff() {
    }

    public WebPayoff( String url, TriggerType source ) {
        super(source);
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Boolean isExternal() {
        return null;
    }

    @Override
    public PayoffType getPayoffType() {
        return PayoffType.WEB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Must stay in step with createFromParcel, which reads exactly this one value.
        dest.writeValue(url);
    }

    public static final Parcelable.Creator<WebPayoff> CREATOR = new Parcelable.Creator<WebPayoff>() {
        public WebPayoff createFromParcel( Parcel source ) {
            WebPayoff payoff = new WebPayoff();
            payoff.url = (String) source.readValue(String.class.getClassLoader());
            return payoff;
        }

        public WebPayoff[] newArray( int size ) {
            return new WebPayoff[size];
        }
    };
}
