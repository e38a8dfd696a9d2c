package com.rentatix.rentatix.network;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.data.ServerResponse;

import org.json.JSONObject;

/**
 * A request whose answer is a JSON object (an empty answer is an empty object).
 */
public class HttpRequest extends Request<JSONObject> {

    public HttpRequest(ServerType serverType, String path) {
        super(serverType, path);
    }

    @Override
    protected JSONObject readResponse(ServerResponse response) throws Exception {
        String text = new String(response.getBody(), "UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
