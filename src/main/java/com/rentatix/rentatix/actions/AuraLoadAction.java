package com.rentatix.rentatix.actions;

import com.rentatix.rentatix.Aura;

/**
 * Loads an aura of Explore's grid: FetchAuraAction's fetch.
 */
public final class AuraLoadAction extends FetchAuraAction {

    /**
     * @param rev the revision the caller knows; the cache revalidates what it holds by itself
     */
    public AuraLoadAction(String id, String rev, ResultListener<Aura> listener) {
        super(id, listener);
    }
}
