/*
 * Sends one like for an aura through the SDK's SocialService; finish itself serves as the result
 * handler, so the service's string answer and its error go to the listener unchanged.
 */
package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.application.DataManager;

/**
 * Likes an aura as the user (the main SDK's SocialService).
 */
public final class AuraLikeAction extends DataManagerAction<String> {

    private final String auraId;

    public AuraLikeAction(String auraId, ResultListener<String> listener) {
        super(listener);
        this.auraId = auraId;
    }

    @Override
    protected void run(DataManager dataManager) throws RentatixException {
        SocialService.getService(dataManager.getRentatixContext()).likeAura(auraId, this::finish);
    }
}
