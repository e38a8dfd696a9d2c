package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The public channels and auras whose names or descriptions hold a text (/search/global): each an Aura or a
 * Channel, in the server's order.
 */
public final class FindContentAction extends SessionJsonAction<List<Object>> {

    private final String text;

    public FindContentAction(String text, ResultListener<List<Object>> listener) {
        super(listener);
        this.text = text;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/search/global");
        request.addParam("searchText", text);
        request.addParam("includeDocs", true);
        request.addParam("limit", 50);
        return request;
    }

    @Override
    List<Object> result(JSONObject answer) throws Exception {
        JSONArray results = answer.getJSONArray("results");
        List<Object> found = new ArrayList<Object>();
        for (int i = 0; i < results.length(); i++) {
            String doc = results.getJSONObject(i).getJSONObject("doc").toString();
            found.add("aura".equals(results.getJSONObject(i).getString("type"))
                    ? new Aura(dataManager.getObjectMapper().readValue(doc, com.rentatix.aurasmasdk.Aura.class))
                    : new Channel(dataManager.getObjectMapper().readValue(doc, com.rentatix.aurasmasdk.Channel.class)));
        }
        return found;
    }
}
