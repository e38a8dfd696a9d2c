package com.rentatix.rentatix;

import com.rentatix.aurasmasdk.usage.Usage;
import com.rentatix.rentatix.interfaces.ConnectivityObserver.ConnectionType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A usage event of the AR screen, as the server keeps the main version's (Usage): its type, by whom, and as
 * its data the spark it concerns (when one does) and the kind of connection the device had.
 */
public final class UsageEvent extends Usage {

    public UsageEvent(int eventId, String sparkId, String userName, String userId, ConnectionType connectionType) {
        super(eventId, data(sparkId, connectionType), userName, userId, null);
    }

    private static String data(String sparkId, ConnectionType connectionType) {
        try {
            return new JSONObject().putOpt("sparkId", sparkId).put("connectionType", connectionType.name()).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
