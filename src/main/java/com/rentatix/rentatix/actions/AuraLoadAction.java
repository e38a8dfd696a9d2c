package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.application.DataManager;

/**
 * Loads an aura (the main SDK's QueryService, whose cache holds it at its revision).
 */
public final class AuraLoadAction extends DataManagerAction<Aura> {

    private final String id;

    /**
     * @param rev the revision the caller knows; the cache revalidates what it holds by itself
     */
    public AuraLoadAction(String id, String rev, ResultListener<Aura> listener) {
        super(listener);
        this.id = id;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        QueryService.getService(dataManager.getRentatixContext()).getAura(id, null,
                new ResultHandler<com.rentatix.aurasmasdk.Aura>() {
                    @Override
                    public void handleResult(com.rentatix.aurasmasdk.Aura aura, Throwable error) {
                        finish(aura == null ? null : new Aura(aura), error);
                    }
                });
    }
}
