package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONObject;

/**
 * Tells the server whether the user's overlay is enabled, as the overlay says (a disabled overlay is not
 * offered in the library), through the session; the answer is its new revision.
 */
public final class ActionSetOverlayEnabled extends DataManagerAction<String> implements RequestCallback<JSONObject> {

    private final Overlay overlay;

    public ActionSetOverlayEnabled(Overlay overlay, ResultListener<String> listener) {
        super(listener);
        this.overlay = overlay;
    }

    @Override
    protected void run(DataManager dataManager) {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/enable");
        request.setRequestType(1);
        request.addParam("_id", overlay.getIdentifier());
        request.addParam("_rev", overlay.getOverlay().getRev());
        request.addParam("enabled", overlay.isEnabled());
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public void onResult(JSONObject result) {
        finish(result.optString("rev", null), null);
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
