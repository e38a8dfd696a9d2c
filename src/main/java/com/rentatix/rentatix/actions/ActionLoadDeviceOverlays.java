package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the overlays the user made (the device's overlays): the server's list of owned overlays, with their
 * documents, through the session; each is enabled unless its document says otherwise.
 */
public final class ActionLoadDeviceOverlays extends SessionJsonAction<List<Overlay>> {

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
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/listOwned");
        request.addParam("includeDocs", true);
        request.addParam("limit", 100);
        return request;
    }

    @Override
    List<Overlay> result(JSONObject answer) throws Exception {
        JSONArray results = answer.getJSONArray("results");
        List<Overlay> overlays = new ArrayList<Overlay>(results.length());
        for (int i = 0; i < results.length(); i++) {
            overlays.add(read(dataManager, results.getJSONObject(i).getJSONObject("doc")));
        }
        return overlays;
    }
}
