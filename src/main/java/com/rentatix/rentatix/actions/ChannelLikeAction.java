/*
 * Sends one like for a channel through the SDK's SocialService, with finish as the result handler,
 * so the service's string answer or error reaches the listener unchanged. A RentatixException
 * thrown from run is reported as the action's error by start.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.application.DataManager;

/**
 * Likes a channel as the user (the main SDK's SocialService).
 */
public final class ChannelLikeAction extends DataManagerAction<String> {

    private final String channelId;

    public ChannelLikeAction(String channelId, ResultListener<String> listener) {
        super(listener);
        this.channelId = channelId;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        SocialService.getService(dataManager.getRentatixContext()).likeChannel(channelId, this::finish);
    }
}
