package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * The auras the user has viewed, latest first, as the server keeps them from the usage events the app
 * sent (/aura/listViewed).
 */
public final class ViewedAurasAction extends SessionJsonAction<List<BasicCouchObject>> {

    public ViewedAurasAction(ResultListener<List<BasicCouchObject>> listener) {
        super(listener);
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/listViewed");
        request.addParam("limit", 100);
        return request;
    }

    @Override
    List<BasicCouchObject> result(JSONObject answer) throws Exception {
        return idRevs(answer.getJSONArray("results"));
    }
}
