package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.UsageEvent;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a usage event to the server, through the session.
 */
public class LogEventAction extends DataManagerAction<Void> implements RequestCallback<JSONObject> {

    private final UsageEvent event;

    public LogEventAction(UsageEvent event) {
        super(null);
        this.event = event;
    }

    @Override
    protected void run(DataManager dataManager) {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/phone/saveUsageEvents");
        request.addParam("data", new JSONArray().put(event.getUsageAsJSON()).toString());
        request.setRequestType(1);
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public void onResult(JSONObject result) {
        finish(null, null);
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
