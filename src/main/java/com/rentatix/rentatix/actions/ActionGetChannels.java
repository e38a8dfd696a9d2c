package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.repository.ChannelFlags;

import java.util.List;

/**
 * The channels the user follows (the server's list of subscribed channels, with their documents).
 */
public final class ActionGetChannels extends ChannelListRequest {

    /**
     * @param flags the kind of channels: those the user subscribed to
     */
    public ActionGetChannels(ChannelFlags flags, ResultListener<List<Channel>> listener) {
        super("/channels/listSubscribed", listener);
    }
}
