/*
 * Holds custom payload data as two maps, private data and public data, plus a version string, and
 * carries them across Android parcels. The no-argument constructor exists for the CREATOR, which
 * fills the fields straight from the parcel. writeToParcel and parseFromParcel must keep the same
 * order: data, public data, then version.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.CustomData;

import java.util.Map;

public class CustomDataPayoff  extends ParcelablePayoff implements CustomData {

    private String version;
    private Map<String, Object> data;
    private Map<String, Object> publicData;



    public CustomDataPayoff(Map<String, Object> data,Map<String, Object> publicData, TriggerType source,String version) {
        super(source);
        this.data = data;
        this.publicData = publicData;

        this.version=version;
    }

    public CustomDataPayoff(){

    }

    @Override
    public PayoffType getPayoffType() {
        return PayoffType.CUSTOM_DATA;
    }

    @Override
    public Map<String, Object> getData() {
        return this.data;
    }

    @Override
    public Map<String, Object> getPublicData() {
        return this.publicData;
    }

    /**
     * Reads the "url" entry of the public data. A missing key gives null, while a null publicData
     * map or a non-String value under that key throws.
     */
    public String getPublicURL() { return (String) this.publicData.get( "url" ); }


    @Override
    public String getVersion() {
        return this.version;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue tags each value with its type so that readValue can rebuild it. These three
        // calls must stay in this order to match parseFromParcel.
        dest.writeValue(data);
        dest.writeValue(publicData);
        dest.writeValue(version);
    }

    public static final Parcelable.Creator<CustomDataPayoff> CREATOR = new Parcelable.Creator<CustomDataPayoff>() {

        @Override
        public CustomDataPayoff createFromParcel( Parcel parcel ) {
            return parseFromParcel( parcel );
        }

        protected CustomDataPayoff parseFromParcel(Parcel parcel) {
            CustomDataPayoff payoff = new CustomDataPayoff();

            // The casts are unchecked. The values come back in the written order: data,
            // publicData, version.
            payoff.data = (Map<String, Object>) parcel.readValue((Map.class.getClassLoader()));
            payoff.publicData =(Map<String, Object>) parcel.readValue((Map.class.getClassLoader()));
            payoff.version = (String) parcel.readValue(String.class.getClassLoader());

            return payoff;
        }

        @Override
        public CustomDataPayoff[] newArray( int i ) {
            return new CustomDataPayoff[i];
        }
    };


}
