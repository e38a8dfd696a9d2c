package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

/**
 * Asks the server to send the user of this name a way to set a new password (/user/forgotPassword, with
 * the app's client credentials: no one is signed in as that user).
 */
public final class ActionForgotPassword extends SessionJsonAction<Boolean> {

    private final String userName;

    public ActionForgotPassword(String userName, ResultListener<Boolean> listener) {
        super(listener);
        this.userName = userName;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.OAUTH, "/user/forgotPassword");
        request.addParam("username", userName);
        request.setRequestType(1);
        return request;
    }

    @Override
    Boolean result(JSONObject answer) {
        return Boolean.TRUE;
    }
}
