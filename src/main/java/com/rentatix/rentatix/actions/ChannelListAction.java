/*
 * Lists up to 100 channel ids from the SDK's UniversalService, starting at the first, then tells
 * the channel listeners of them under the constructor's flags through DataManager's dispatcher
 * before handing the same list to the action's listener.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.UniversalService;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.repository.ChannelFlags;
import com.rentatix.rentatix.util.EventDispatcher;

import java.util.List;

/**
 * The ids of the super channels, the public channels that every user sees (the main SDK's
 * UniversalService); the channel listeners hear of them as a list of that kind.
 */
public final class ChannelListAction extends DataManagerAction<List<String>> {

    /**
     * The kind under which the listeners are told of the ids; it is not sent to the server.
     */
    private final ChannelFlags flags;

    public ChannelListAction(ChannelFlags flags, ResultListener<List<String>> listener) {
        super(listener);
        this.flags = flags;
    }

    @Override
    protected void run(final DataManager dataManager) throws Exception {
        UniversalService.getService(dataManager.getRentatixContext()).listChannels(new ListOptions(false, false, false, 100, 0),
                new ResultHandler<List<String>>() {
                    @Override
                    public void handleResult(final List<String> channelIds, Throwable error) {
                        // When the SDK gives no list, the channel listeners hear nothing, and only
                        // the action's listener gets the null list and the error.
                        if (channelIds != null) {
                            dataManager.dispatchChannelEvent(new EventDispatcher.Event<ChannelManagerListener>() {
                                @Override
                                public void dispatchTo(ChannelManagerListener listener) {
                                    listener.onChannelsListed(flags, channelIds);
                                }
                            });
                        }
                        finish(channelIds, error);
                    }
                });
    }
}
