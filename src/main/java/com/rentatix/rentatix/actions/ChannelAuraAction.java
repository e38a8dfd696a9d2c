package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.application.DataManager;

/**
 * Gets the link that shares a channel, as the server makes it (the main SDK's SocialService).
 */
public final class ChannelAuraAction extends DataManagerAction<String> {

    private final String channelId;

    public ChannelAuraAction(String channelId, ResultListener<String> listener) {
        super(listener);
        this.channelId = channelId;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        SocialService.getService(dataManager.getRentatixContext()).shareLinkForChannel(channelId, this::finish);
    }
}
