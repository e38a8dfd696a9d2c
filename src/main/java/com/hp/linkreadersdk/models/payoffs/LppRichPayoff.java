/*
 * Holds a rich payoff: a version, a private data map, and a map of extra named properties filled
 * through setAdditionalProperty, and moves them through Android Parcels. The constructor creates
 * the extra-properties map so a fresh instance starts with an empty map rather than null; CREATOR
 * calls that constructor and then replaces the map with the parcelled one. Both parcel sides use
 * the order version, private map, extra map.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

import java.util.HashMap;
import java.util.Map;

public class LppRichPayoff implements Parcelable, LppPayoff {

    private String version;
    private Map<String, Object> privateDataData;
    private Map<String, Object> additionalProperties;

    public static class Keys {
        public static final String VERSION = "version";
        public static final String DATA = "data";
        public static final String PRIVATE_DATA = "private";

        /**
         * Same string as the wire value of LppPayoffType.RICH.
         */
        public static final String RICH_PAYOFF = "richPayoff";
        public static final String CONTENT_TYPE = "content-type";
    }

    public LppRichPayoff() {
        this.additionalProperties = new HashMap<String, Object>();
    }

    public Map<String, Object> getPrivateDataData() {
        return privateDataData;
    }

    public void setPrivateDataData(Map<String, Object> privateDataData) {
        this.privateDataData = privateDataData;
    }

    public LppPayoffType getLppPayoffType() {
        return LppPayoffType.RICH;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the live map, so changes made by the caller show up in this payoff and in later
     * parcels.
     */
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Adds or overwrites one entry; setting the same name twice keeps only the last value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // --------------------------------------
    // Parcelable
    // --------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(version);
        dest.writeValue(privateDataData);
        dest.writeValue(additionalProperties);
    }

    public static final Creator<LppRichPayoff> CREATOR = new Creator<LppRichPayoff>() {

        @Override
        public LppRichPayoff createFromParcel(Parcel in) {
            LppRichPayoff instance = new LppRichPayoff();
            instance.version = (String) in.readValue((String.class.getClassLoader()));
            instance.privateDataData = (Map<String, Object>) in.readValue((Map.class.getClassLoader()));
            // Replaces the empty map made by the constructor with a new map rebuilt by Parcel, not
            // the writer's instance.
            instance.additionalProperties = (Map<String, Object>) in.readValue((Map.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppRichPayoff[] newArray(int size) {
            return new LppRichPayoff[size];
        }

    };
}
