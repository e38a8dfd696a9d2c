package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the overlays the user made (the device's overlays): the server's list of owned overlays, with their
 * documents, through the session; each is enabled unless its document says otherwise.
 */
public final class ActionLoadDeviceOverlays extends DataManagerAction<List<Overlay>>
        implements RequestCallback<JSONObject> {

    private DataManager dataManager;

    public ActionLoadDeviceOverlays(ResultListener<List<Overlay>> listener) {
        super(listener);
    }

    /**
     * The overlay that a server document describes.
     */
    static Overlay read(DataManager dataManager, JSONObject doc) throws Exception {
        return new Overlay(dataManager.getObjectMapper().readValue(doc.toString(), com.rentatix.aurasmasdk.Overlay.class),
                doc.optBoolean("enabled", true));
    }

    @Override
    protected void run(DataManager dataManager) {
        this.dataManager = dataManager;
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/listOwned");
        request.addParam("includeDocs", true);
        request.addParam("limit", 100);
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public void onResult(JSONObject result) {
        try {
            JSONArray results = result.getJSONArray("results");
            List<Overlay> overlays = new ArrayList<Overlay>(results.length());
            for (int i = 0; i < results.length(); i++) {
                overlays.add(read(dataManager, results.getJSONObject(i).getJSONObject("doc")));
            }
            finish(overlays, null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
