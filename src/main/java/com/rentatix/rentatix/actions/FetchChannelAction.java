/*
 * Asks the SDK's QueryService for one channel by id and wraps the SDK channel in the app's Channel
 * type before finish hands it to the listener on the main thread.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.application.DataManager;

/**
 * Fetches a channel by its id (the main SDK's QueryService).
 */
public final class FetchChannelAction extends DataManagerAction<Channel> {

    private final String channelId;

    public FetchChannelAction(String channelId, ResultListener<Channel> listener) {
        super(listener);
        this.channelId = channelId;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        QueryService.getService(dataManager.getRentatixContext()).getChannel(channelId, null,
                new ResultHandler<com.rentatix.aurasmasdk.Channel>() {
                    @Override
                    public void handleResult(com.rentatix.aurasmasdk.Channel channel, Throwable error) {
                        // Without a channel the result is null rather than an empty wrapper, and
                        // the SDK's error reaches the listener unchanged.
                        finish(channel == null ? null : new Channel(channel), error);
                    }
                });
    }
}
