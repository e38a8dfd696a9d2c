package com.rentatix.aurasmasdk;

import org.json.JSONObject;

/**
 * Adds a two-argument handleURL overload. It is separate from handleURL(String), not an override
 * of it.
 */
public abstract class TrackingControllerEventHandlerPrivate extends TrackingControllerEventHandler {

    /**
     * A version of the TrackingControllerEventHandler method {@link #handleURL(String)} that
     * also passes a json object containing extra information about the URL.
     *
     * @param url    String containing url that has been triggered
     * @param params JSONObject containing extra information about the url
     * @return True if handled by implementer and URL should not automatically open
     */
    public boolean handleURL(String url, JSONObject params) {
        // Default false, as with the single-argument version.
        return false;
    }
}
