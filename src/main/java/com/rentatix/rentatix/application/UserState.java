package com.rentatix.rentatix.application;

import com.rentatix.rentatix.actions.ImageLoadAction;

/**
 * What the old screens keep in memory for the signed-in user: the images loaded with their token.
 */
public final class UserState {

    private UserState() {
    }

    /**
     * Forgets it, as the user changes: the next user's screens load their own images.
     */
    public static void reset() {
        ImageLoadAction.clearCache();
    }
}
