package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.repository.ChannelFlags;

import java.util.List;

/**
 * Told, on the main thread, of the channels that the older version's actions changed or listed
 * (DataManager.addChannelListener).
 */
public interface ChannelManagerListener {

    void onChannelUpdated(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelRemoved(Channel channel);

    /**
     * The ids of a list of channels of one kind, as the server listed them.
     */
    void onChannelsListed(ChannelFlags flags, List<String> channelIds);
}
