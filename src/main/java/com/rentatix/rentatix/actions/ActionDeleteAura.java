/*
 * Posts the aura's id and revision to the PHONE server and, once the action reaches its result,
 * announces the removal to the aura tracker's listeners before reporting true.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.interfaces.TrackerAuraListener;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.util.EventDispatcher;

import org.json.JSONObject;

/**
 * Deletes one of the user's auras at the revision the user saw (/aura/remove); the aura listeners hear that
 * it went.
 */
public final class ActionDeleteAura extends SessionJsonAction<Boolean> {

    /**
     * Kept from construction so the request and the later announcement use the same aura.
     */
    private final Aura aura;

    public ActionDeleteAura(Aura aura, ResultListener<Boolean> listener) {
        super(listener);
        this.aura = aura;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/remove");
        request.addParam("linkId", aura.getId());
        request.addParam("linkRev", aura.getRev());
        request.setRequestType(1);
        return request;
    }

    @Override
    Boolean result(JSONObject answer) {
        // The answer body is not read; reaching result counts as success. Listeners are given only
        // the id, not the revision that was sent.
        dataManager.getAuraTracker().dispatch(new EventDispatcher.Event<TrackerAuraListener>() {
            @Override
            public void dispatchTo(TrackerAuraListener listener) {
                listener.onAuraRemoved(aura.getId());
            }
        });
        return Boolean.TRUE;
    }
}
