/*
 * Holds an SQR payoff's version, public key, recipe and resolver URL, plus a trigger id, with
 * accessors and Parcel support. The four keyed fields follow Keys, while triggerId has no key
 * entry and is set separately through setTriggerId. writeToParcel and CREATOR both use the order
 * version, publicKey, recipe, sqrResolverUrl, triggerId; since all five are Strings, reading in
 * another order would fail no cast and silently put values in the wrong fields.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;

public class LppSQRPayoff implements Parcelable, LppPayoff {

    /**
     * Not named in Keys; it is parcelled last, after the four keyed fields.
     */
    private String triggerId;

    /**
     * String names for version, publicKey, recipe and sqrResolverUrl, matching the field names
     * exactly.
     */
    public static class Keys {
        public static final String VERSION = "version";
        public static final String PUBLIC_KEY = "publicKey";
        public static final String RECIPE = "recipe";
        public static final String SQR_RESOLVER_URL = "sqrResolverUrl";
    }

    private String version;
    private String publicKey;
    private String recipe;
    private String sqrResolverUrl;

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getRecipe() {
        return recipe;
    }

    public void setRecipe(String recipe) {
        this.recipe = recipe;
    }

    public String getSqrResolverUrl() {
        return sqrResolverUrl;
    }

    public void setSqrResolverUrl(String sqrResolverUrl) {
        this.sqrResolverUrl = sqrResolverUrl;
    }

    @Override
    public LppPayoffType getLppPayoffType() {
        return LppPayoffType.SQR;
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
        dest.writeValue(publicKey);
        dest.writeValue(recipe);
        dest.writeValue(sqrResolverUrl);
        dest.writeValue(triggerId);
    }

    public static final Creator<LppSQRPayoff> CREATOR = new Creator<LppSQRPayoff>() {

        @Override
        public LppSQRPayoff createFromParcel(Parcel in) {
            // Made with the default constructor, so every field stays null until read; a null
            // written by writeValue reads back as null.
            LppSQRPayoff instance = new LppSQRPayoff();
            instance.version = (String) in.readValue((String.class.getClassLoader()));
            instance.publicKey = (String) in.readValue((String.class.getClassLoader()));
            instance.recipe = (String) in.readValue((String.class.getClassLoader()));
            instance.sqrResolverUrl = (String) in.readValue((String.class.getClassLoader()));
            instance.triggerId = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppSQRPayoff[] newArray(int size) {
            return new LppSQRPayoff[size];
        }

    };

}
