/*
 * Asks /aura/byChannel for up to PAGE auras of one channel, skipping the first position of them,
 * and returns each as the id-and-revision objects that idRevs makes from the results.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * One page of a channel's auras, from a position on (/aura/byChannel).
 */
public final class ChannelAurasAction extends SessionJsonAction<List<BasicCouchObject>> {

    /** The auras a page holds at most. */
    public static final int PAGE = 20;

    private final String channelId;
    private final int position;

    public ChannelAurasAction(String channelId, int position, ResultListener<List<BasicCouchObject>> listener) {
        super(listener);
        this.channelId = channelId;
        this.position = position;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/byChannel");
        request.addParam("channelId", channelId);
        // position counts auras, not pages: position 40 with PAGE 20 asks for the 41st to the 60th
        // aura, so callers step it by 20.
        request.addParam("skip", position);
        request.addParam("limit", PAGE);
        return request;
    }

    @Override
    List<BasicCouchObject> result(JSONObject answer) throws Exception {
        return idRevs(answer.getJSONArray("results"));
    }
}
