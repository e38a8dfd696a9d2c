/*
 * Holds a custom data payoff, a version string plus public and private maps, and carries it across
 * Android Parcels. writeToParcel and CREATOR must handle the three fields in the same order,
 * version, public map, private map; a new field has to be added at the same position in both, or
 * every later value lands in the wrong field.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

import java.util.Map;

public class LppCustomPayoff implements Parcelable, LppPayoff {

    private String version;
    private Map<String, Object> publicData;
    private Map<String, Object> privateDataData;

    /**
     * String key names tied to this payoff; the version, public and private entries correspond to
     * the three stored fields.
     */
    public static class Keys {
        public static final String VERSION = "version";
        public static final String URL = "url";
        public static final String DATA = "data";
        public static final String PUBLIC_DATA = "public";
        public static final String PRIVATE_DATA = "private";
    }

    public Map<String, Object> getPublicData() {
        return publicData;
    }

    public void setPublicData(Map<String, Object> publicData) {
        this.publicData = publicData;
    }

    public Map<String, Object> getPrivateDataData() {
        return privateDataData;
    }

    public void setPrivateDataData(Map<String, Object> privateDataData) {
        this.privateDataData = privateDataData;
    }


    @Override
    public LppPayoffType getLppPayoffType() {
        return LppPayoffType.CUSTOM_DATA;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // --------------------------------------
    // Parcelable
    // --------------------------------------

    @Override
    public int describeContents() {
        // Zero: no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(version);
        dest.writeValue(publicData);
        dest.writeValue(privateDataData);
    }

    public static final Creator<LppCustomPayoff> CREATOR = new Creator<LppCustomPayoff>() {

        @Override
        public LppCustomPayoff createFromParcel(Parcel in) {
            LppCustomPayoff instance = new LppCustomPayoff();
            instance.version = (String) in.readValue((String.class.getClassLoader()));
            // The unchecked cast relies on writeToParcel having stored a Map at this position;
            // Parcel rebuilds a new map, and a null field reads back as null.
            instance.publicData = (Map<String, Object>) in.readValue((Map.class.getClassLoader()));
            instance.privateDataData = (Map<String, Object>) in.readValue((Map.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppCustomPayoff[] newArray(int size) {
            return new LppCustomPayoff[size];
        }
    };
}
