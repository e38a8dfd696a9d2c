/*
 * Sends one usage event to the server through the session and ignores the answer. The event goes
 * as a JSON array holding just that event, and the action is built with a null listener and always
 * yields null.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.UsageEvent;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a usage event to the server, through the session.
 */
public class LogEventAction extends SessionJsonAction<Void> {

    private final UsageEvent event;

    public LogEventAction(UsageEvent event) {
        super(null);
        this.event = event;
    }

    @Override
    final HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/phone/saveUsageEvents");
        // The server takes events as a JSON array in text, so the single event is wrapped in an
        // array of one.
        request.addParam("data", new JSONArray().put(event.getUsageAsJSON()).toString());
        request.setRequestType(1);
        return request;
    }

    @Override
    final Void result(JSONObject answer) {
        return null;
    }
}
