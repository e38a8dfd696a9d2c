/*
 * Holds an HTML payoff, a host, Base64-encoded HTML and a version, moves it through Android
 * Parcels, and turns it into an HtmlPayoff through getPayoff. The parcel order is host, encoded
 * HTML, version on both the write and read side, and any change must keep the two aligned.
 */
package com.hp.linkreadersdk.models.payoffs;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.models.enums.LppPayoffType;
import com.hp.linkreadersdk.payoff.builders.HtmlPayoff;

public class LppHtmlPayoff implements Parcelable, LppPayoff {


    public static class Keys {
        public static final String VERSION = "version";
        public static final String HOST = "host";
        public static final String ENCODEDHTML = "base64EncodedHtml";
    }

    private String host;
    private String base64EncodedHtml;
    /**
     * Public, unlike the other fields, so callers can reach it without the accessors.
     */
    public String version;

    @Override
    public LppPayoffType getLppPayoffType() {
        return LppPayoffType.HTML;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBase64EncodedHtml() {
        return base64EncodedHtml;
    }

    public void setBase64EncodedHtml(String base64EncodedHtml) {
        this.base64EncodedHtml = base64EncodedHtml;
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
        // This order, host then HTML then version, differs from the Keys listing and must match
        // createFromParcel.
        dest.writeValue(host);
        dest.writeValue(base64EncodedHtml);
        dest.writeValue(version);

    }

    public static final Creator<LppHtmlPayoff> CREATOR = new Creator<LppHtmlPayoff>() {

        @Override
        public LppHtmlPayoff createFromParcel(Parcel in) {
            LppHtmlPayoff instance = new LppHtmlPayoff();
            instance.host = (String) in.readValue((String.class.getClassLoader()));
            instance.base64EncodedHtml = (String) in.readValue((String.class.getClassLoader()));
            instance.version = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        @Override
        public LppHtmlPayoff[] newArray(int size) {
            return new LppHtmlPayoff[size];
        }

    };

    public HtmlPayoff getPayoff() {
        // Builds a new HtmlPayoff on each call from the current fields, passing version first,
        // then host, then the encoded HTML, with null fields passed as they are.
        return new HtmlPayoff(version, host, base64EncodedHtml);
    }
}
