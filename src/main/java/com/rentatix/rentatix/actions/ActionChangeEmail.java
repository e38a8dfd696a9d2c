package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

/**
 * Changes the signed-in user's e-mail address on the server (/user/edit); the result is the new address.
 */
public final class ActionChangeEmail extends SessionJsonAction<String> {

    private final String email;

    public ActionChangeEmail(String email, ResultListener<String> listener) {
        super(listener);
        this.email = email;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/user/edit");
        request.addParam("email", email);
        request.setRequestType(1);
        return request;
    }

    @Override
    String result(JSONObject answer) {
        return email;
    }
}
