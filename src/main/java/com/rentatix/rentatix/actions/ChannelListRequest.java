package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own channels with their privacy: the server's list of owned channels, with their
 * documents, through the session (or another list of channels that the server answers the same way).
 */
public class ChannelListRequest extends SessionJsonAction<List<Channel>> {

    private final String path;

    public ChannelListRequest(ResultListener<List<Channel>> listener) {
        this("/channels/listOwned", listener);
    }

    ChannelListRequest(String path, ResultListener<List<Channel>> listener) {
        super(listener);
        this.path = path;
    }

    @Override
    final HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, path);
        request.addParam("includeDocs", true);
        request.addParam("limit", 100);
        return request;
    }

    @Override
    final List<Channel> result(JSONObject answer) throws Exception {
        List<Channel> channels = new ArrayList<Channel>();
        for (com.rentatix.aurasmasdk.Channel channel : docs(answer.getJSONArray("results"), com.rentatix.aurasmasdk.Channel.class)) {
            channels.add(new Channel(channel));
        }
        return channels;
    }
}
