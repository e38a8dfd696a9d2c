package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONObject;

import java.util.List;

/**
 * Removes the user's auras from the server, one after another, through the session; the aura tracker's
 * listeners are told of each. The first failure ends it.
 */
public final class ActionDeleteAuras extends DataManagerAction<Void> implements RequestCallback<JSONObject> {

    private final List<Aura> auras;
    private DataManager dataManager;
    private int removed;

    public ActionDeleteAuras(List<Aura> auras, ResultListener<Void> listener) {
        super(listener);
        this.auras = auras;
    }

    @Override
    protected void run(DataManager dataManager) {
        this.dataManager = dataManager;
        removeNext();
    }

    private void removeNext() {
        if (removed == auras.size()) {
            finish(null, null);
            return;
        }
        Aura aura = auras.get(removed);
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/remove");
        request.setRequestType(1);
        request.addParam("linkId", aura.getId());
        request.addParam("linkRev", aura.getRev());
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public void onResult(JSONObject result) {
        final String auraId = auras.get(removed++).getId();
        dataManager.getAuraTracker().dispatch(listener -> listener.onAuraRemoved(auraId));
        removeNext();
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
