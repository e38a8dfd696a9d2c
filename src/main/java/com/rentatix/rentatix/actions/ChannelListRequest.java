package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own channels with their privacy: the server's list of owned channels, with their
 * documents, through the session (or another list of channels that the server answers the same way).
 */
public class ChannelListRequest extends DataManagerAction<List<Channel>> implements RequestCallback<JSONObject> {

    private final String path;
    private DataManager dataManager;

    public ChannelListRequest(ResultListener<List<Channel>> listener) {
        this("/channels/listOwned", listener);
    }

    ChannelListRequest(String path, ResultListener<List<Channel>> listener) {
        super(listener);
        this.path = path;
    }

    @Override
    protected final void run(DataManager dataManager) {
        this.dataManager = dataManager;
        HttpRequest request = new HttpRequest(ServerType.PHONE, path);
        request.addParam("includeDocs", true);
        request.addParam("limit", 100);
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public final void onResult(JSONObject result) {
        try {
            JSONArray results = result.getJSONArray("results");
            List<Channel> channels = new ArrayList<Channel>(results.length());
            for (int i = 0; i < results.length(); i++) {
                channels.add(new Channel(dataManager.getObjectMapper().readValue(
                        results.getJSONObject(i).getJSONObject("doc").toString(), com.rentatix.aurasmasdk.Channel.class)));
            }
            finish(channels, null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public final void onError(Exception error) {
        finish(null, error);
    }
}
