/*
 * Gson model of a payoff description: a URL under any of three key spellings, an optional rich
 * layout, redirect and prototype flags, and several plain string fields. Getters trim the URL and
 * version, and getData extracts the nested data map from privateData. equals and hashCode depend
 * only on the URL and the rich layout.
 */
package com.hp.linkreadersdk.coins.payoff;

import com.google.gson.annotations.SerializedName;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;

import java.util.Map;

public class LRPayoff {
    public static final String YOUTUBE_MATCHER_REGEX = "^.*(youtu.be\\/|youtube.com\\/v\\/|youtube.com\\/.*u\\/\\w\\/|youtube.com\\/embed\\/|youtube.com\\/watch\\?v=|ytscreeningroom\\?v=|\\&v=)([^#\\&\\?]*).*";

    /**
     * Gson accepts "URL", "Url" or "url" as the JSON key for this field.
     */
    @SerializedName(alternate = {"Url", "url"}, value = "URL")
    private String URL;
    private LayoutPayoff lrRichPayoff;
    private boolean prototype;
    private String redirect;
    public final String DATA_KEY="data";
    private Map<String, Object> data;
    @SerializedName("privateData")
    private Map<String, Object> privateData;
    @SerializedName("type")
    private String type;
    @SerializedName("version")
    private String version;
    @SerializedName("sqrResolverUrl")
    private String sqrResolverUrl;
    @SerializedName("publicKey")
    private String publicKey;
    @SerializedName("recipe")
    private String recipe;

    public LRPayoff() {
    }

    public LRPayoff(final String URL) {
        this.URL = URL;
    }

    public String getURL() {
        // Trims only when read; the stored value that equals and hashCode use keeps its
        // whitespace, so " a" and "a" give the same getURL but unequal payoffs.
        return URL != null ? URL.trim() : URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getVersion() {
        return version != null ? version.trim() : version;
    }

    public LayoutPayoff getLrRichPayoff() {
        return lrRichPayoff;
    }

    public void setLrRichPayoff(LayoutPayoff lrRichPayoff) {
        this.lrRichPayoff = lrRichPayoff;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so that equal payoffs hash equally; type, version and
        // the other fields are ignored.
        int result = URL != null ? URL.hashCode() : 0;
        result = 31 * result + (lrRichPayoff != null ? lrRichPayoff.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LRPayoff payoff = (LRPayoff) o;

        if (URL != null ? !URL.equals(payoff.URL) : payoff.URL != null) return false;
        return !(lrRichPayoff != null ? !lrRichPayoff.equals(payoff.lrRichPayoff) : payoff.lrRichPayoff != null);

    }

    public boolean isPrototype() {
        return prototype;
    }

    public void setPrototype(boolean prototype) {
        this.prototype = prototype;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public Map<String, Object> getData() {
        // Reads privateData["data"], not the data field, and the cast throws ClassCastException
        // when that entry is not a Map. A missing, null or empty map always comes back as null.
        Map<String, Object> dataMap = privateData != null ? (Map<String, Object>) privateData.get(DATA_KEY) : null;
        return (dataMap != null && !dataMap.isEmpty()) ? dataMap : null;
    }

    public String getType() {
        return type;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getRecipe() {
        return recipe;
    }

    public String getSqrResolverUrl() {
        return sqrResolverUrl;
    }
}
