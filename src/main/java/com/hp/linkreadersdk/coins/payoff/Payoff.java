package com.hp.linkreadersdk.coins.payoff;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * A resolved coins payoff with private data, public data and a version.
 */
public class Payoff {
    private Map<String, Object> data;
    private Map<String, Object> publicData;
    private String version;

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, Object> getPublicData() {
        return publicData;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A rich payoff: label, analytics id, actions and the decoded layout.
     */
    public interface RichPayoff extends Parcelable {
        String getLabel();

        String getAnalyticId();

        List<PayoffAction> getActions();

        PayoffData getDeserializedData();

        ContentType getContentType() throws UnsupportedContentTypeException;
    }
}
