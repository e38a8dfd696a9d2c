/*
 * Collects the user's auras in two stages: run lists the owned channels, then OwnedChannels queues
 * one /aura/byChannel request per channel plus a final session callback, and each ChannelAuras
 * turns its answer into auras. All stages share the action's channel map, aura list and failure
 * slot.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's own auras: the channels they own (ChannelListRequest), then each channel's auras with their
 * documents (/aura/byChannel) through the session; getChannel tells the channel of each, with its privacy.
 */
public class ActionGetAuras extends DataManagerAction<List<Aura>> {

    /**
     * Both collections are thread-safe library types, so per-channel callbacks can add to them
     * while getChannel or getChannels read them.
     */
    private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
    private final List<Aura> auras = Collections.synchronizedList(new ArrayList<Aura>());
    /**
     * Holds the latest channel failure; any value here makes the action finish with no list, even
     * when other channels succeeded.
     */
    private volatile Exception failure;

    public ActionGetAuras(ResultListener<List<Aura>> listener) {
        super(listener);
    }

    /**
     * The user's channel of this id, once listed.
     */
    public final Channel getChannel(String channelId) {
        return channels.get(channelId);
    }

    /**
     * The channels the user owns, once listed.
     */
    public final Collection<Channel> getChannels() {
        return channels.values();
    }

    @Override
    protected final void run(DataManager dataManager) {
        dataManager.execute(new ChannelListRequest(new OwnedChannels(this, dataManager)));
    }

    /**
     * Asks for the auras of each channel the user owns; once the session has run those requests, the action
     * finishes with all of them.
     */
    static final class OwnedChannels implements ResultListener<List<Channel>>, RequestCallback<Object> {

        private final ActionGetAuras action;
        private final DataManager dataManager;

        OwnedChannels(ActionGetAuras action, DataManager dataManager) {
            this.action = action;
            this.dataManager = dataManager;
        }

        @Override
        public void handleResult(List<Channel> owned, Throwable error) {
            // A null list means listing failed, so the action ends with that error and no aura
            // request is made.
            if (owned == null) {
                action.finish(null, error);
                return;
            }
            for (Channel channel : owned) {
                action.channels.put(channel.getId(), channel);
                HttpRequest request = new HttpRequest(ServerType.PHONE, "/aura/byChannel");
                request.addParam("channelId", channel.getId());
                request.addParam("includeDocs", true);
                // At most 100 auras are asked for per channel.
                request.addParam("limit", 100);
                request.setResponseHandler(new ChannelAuras(action));
                dataManager.getSessionManager().addRequest(nextRequestId(), request);
            }
            // Registered after every channel's request, so its onResult follows them; with no
            // owned channels it is the only thing queued and the action finishes with an empty
            // list.
            dataManager.getSessionManager().addSessionCallback(nextRequestId(), this);
        }

        @Override
        public void onResult(Object done) {
            // The list is copied, so the caller gets a snapshot. Example: two channels with 3 and
            // 2 auras and no failure give a list of 5.
            action.finish(action.failure == null ? new ArrayList<Aura>(action.auras) : null, action.failure);
        }

        @Override
        public void onError(Exception error) {
            action.finish(null, error);
        }
    }

    /**
     * Keeps the auras of one channel.
     */
    static final class ChannelAuras implements RequestCallback<JSONObject> {

        private final ActionGetAuras action;

        ChannelAuras(ActionGetAuras action) {
            this.action = action;
        }

        @Override
        public void onResult(JSONObject answer) {
            try {
                for (com.rentatix.aurasmasdk.Aura aura
                        : SessionJsonAction.docs(answer.getJSONArray("results"), com.rentatix.aurasmasdk.Aura.class)) {
                    action.auras.add(new Aura(aura));
                }
            } catch (Exception e) {
                // Auras added before a bad entry stay in the list, but the recorded failure makes
                // the action finish without it.
                action.failure = e;
            }
        }

        @Override
        public void onError(Exception error) {
            action.failure = error;
        }
    }
}
