/*
 * Asks the server, through the session, to move an aura into another channel. It sends the aura's
 * id and revision and the target channel's id, and any answer that is not an error counts as
 * success.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

/**
 * Moves one of the user's auras, at the revision the user saw, to another of their channels (/aura/move).
 */
public final class MoveAuraRequest extends SessionJsonAction<Boolean> {

    private final Aura aura;
    private final Channel channel;

    public MoveAuraRequest(Aura aura, Channel channel, ResultListener<Boolean> listener) {
        super(listener);
        this.aura = aura;
        this.channel = channel;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/move");
        request.addParam("id", aura.getId());
        // The revision sent is whatever this Aura object holds, so a stale object sends a stale
        // revision.
        request.addParam("rev", aura.getRev());
        request.addParam("to", channel.getId());
        request.setRequestType(1);
        return request;
    }

    @Override
    Boolean result(JSONObject answer) {
        // The answer's body is never read; errors arrive through onError instead of here.
        return Boolean.TRUE;
    }
}
