package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

/**
 * Tells the server whether the user's overlay is enabled, as the overlay says (a disabled overlay is not
 * offered in the library), through the session; the answer is its new revision.
 */
public final class ActionSetOverlayEnabled extends SessionJsonAction<String> {

    private final Overlay overlay;

    public ActionSetOverlayEnabled(Overlay overlay, ResultListener<String> listener) {
        super(listener);
        this.overlay = overlay;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/enable");
        request.setRequestType(1);
        request.addParam("_id", overlay.getIdentifier());
        request.addParam("_rev", overlay.getOverlay().getRev());
        request.addParam("enabled", overlay.isEnabled());
        return request;
    }

    @Override
    String result(JSONObject answer) {
        return answer.optString("rev", null);
    }
}
