package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The public channels and auras whose names or descriptions hold a text (/search/global): each an Aura or a
 * Channel, in the server's order, with what Find's rows show beside it, loaded through the main SDK's services
 * while the session's thread waits: an aura's channel name and likes, a channel's owner name, aura count and
 * likes.
 */
public final class FindContentAction extends SessionJsonAction<List<Object>> {

    /** The auras counted in one page of a channel's auras. */
    private static final int COUNT_PAGE = 100;

    private final String text;

    public FindContentAction(String text, ResultListener<List<Object>> listener) {
        super(listener);
        this.text = text;
    }

    @Override
    HttpRequest request() {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/search/global");
        request.addParam("searchText", text);
        request.addParam("includeDocs", true);
        request.addParam("limit", 50);
        return request;
    }

    @Override
    List<Object> result(JSONObject answer) throws Exception {
        JSONArray results = answer.getJSONArray("results");
        List<Object> found = new ArrayList<Object>();
        for (int i = 0; i < results.length(); i++) {
            String doc = results.getJSONObject(i).getJSONObject("doc").toString();
            found.add("aura".equals(results.getJSONObject(i).getString("type"))
                    ? aura(dataManager.getObjectMapper().readValue(doc, com.rentatix.aurasmasdk.Aura.class))
                    : channel(dataManager.getObjectMapper().readValue(doc, com.rentatix.aurasmasdk.Channel.class)));
        }
        return found;
    }

    /**
     * The aura, with its channel's name (/channels/get) and its likes (/aura/getRating).
     */
    private Aura aura(com.rentatix.aurasmasdk.Aura found) throws Exception {
        RentatixContext context = dataManager.getRentatixContext();
        com.rentatix.aurasmasdk.Channel channel = answer(
                handler -> QueryService.getService(context).getChannel(found.getChannelId(), null, handler));
        LikeInfo likes = answer(handler -> SocialService.getService(context).auraLikes(found.getId(), null, handler));
        Aura aura = new Aura(found);
        aura.setCreatorName(channel == null ? null : channel.getName());
        aura.setLikeCount(likes == null ? 0 : likes.getCount());
        return aura;
    }

    /**
     * The channel, with its owner's name (/owner/get), its aura count (/aura/byChannel, a page at a time, as
     * the main channel page counts them) and its likes (/channels/getRating).
     */
    private Channel channel(com.rentatix.aurasmasdk.Channel found) throws Exception {
        RentatixContext context = dataManager.getRentatixContext();
        Owner owner = answer(handler -> QueryService.getService(context).getOwner(found.getOwnerId(), null, handler));
        int auraCount = 0;
        List<String> page;
        do {
            ListOptions next = new ListOptions(false, false, false, COUNT_PAGE, auraCount);
            page = answer(handler -> RelationService.getService(context).listAurasForChannel(found.getId(), next, handler));
            auraCount += page == null ? 0 : page.size();
        } while (page != null && page.size() == COUNT_PAGE);
        LikeInfo likes = answer(handler -> SocialService.getService(context).channelLikes(found.getId(), null, handler));
        Channel channel = new Channel(found);
        channel.setCreatorName(owner == null ? null : owner.getName());
        channel.setAuraCount(page == null ? -1 : auraCount);
        channel.setLikeCount(likes == null ? 0 : likes.getCount());
        return channel;
    }

    /**
     * A main SDK call, made with the handler that takes its answer.
     */
    interface Call<R> {
        void make(ResultHandler<R> handler) throws Exception;
    }

    /**
     * What the call answers, once it has; null when it fails.
     */
    private static <R> R answer(Call<R> call) throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<R> answer = new AtomicReference<R>();
        call.make((result, error) -> {
            answer.set(result);
            answered.countDown();
        });
        answered.await();
        return answer.get();
    }
}
