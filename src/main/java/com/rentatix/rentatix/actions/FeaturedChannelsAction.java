/*
 * Requests up to 100 featured channels with their documents and images, builds an app Channel from
 * each document through DataManager's ObjectMapper, decodes its base64 image into a bitmap, and
 * then announces the ids under ChannelFlags.RECOMMENDED before returning the list.
 */
package com.rentatix.rentatix.actions;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.repository.ChannelFlags;
import com.rentatix.rentatix.util.EventDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels that the server features (/channels/listFeatured), with their pictures; the channel
 * listeners hear of them as the recommended ones.
 */
public final class FeaturedChannelsAction extends SessionJsonAction<List<Channel>> {

    public FeaturedChannelsAction(ResultListener<List<Channel>> listener) {
        super(listener);
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/channels/listFeatured");
        request.addParam("includeDocs", true);
        request.addParam("includeImages", true);
        request.addParam("limit", 100);
        return request;
    }

    @Override
    List<Channel> result(JSONObject answer) throws Exception {
        JSONArray results = answer.getJSONArray("results");
        List<Channel> channels = new ArrayList<Channel>();
        // The ids are kept in a separate final list, in the server's order, because the dispatched
        // event's anonymous class reads them after the loop.
        final List<String> channelIds = new ArrayList<String>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject doc = results.getJSONObject(i).getJSONObject("doc");
            Channel channel = new Channel(dataManager.getObjectMapper().readValue(doc.toString(),
                    com.rentatix.aurasmasdk.Channel.class));
            // decodeByteArray gives null for bytes that are not an image, which leaves that
            // channel without a picture.
            byte[] image = Base64.decode(doc.optString("imageData"), Base64.DEFAULT);
            channel.setImage(BitmapFactory.decodeByteArray(image, 0, image.length));
            channels.add(channel);
            channelIds.add(channel.getId());
        }
        // The listeners hear of the featured ids only after every document has been read, because
        // a document that fails to read throws first and nothing is announced.
        dataManager.dispatchChannelEvent(new EventDispatcher.Event<ChannelManagerListener>() {
            @Override
            public void dispatchTo(ChannelManagerListener listener) {
                listener.onChannelsListed(ChannelFlags.RECOMMENDED, channelIds);
            }
        });
        return channels;
    }
}
